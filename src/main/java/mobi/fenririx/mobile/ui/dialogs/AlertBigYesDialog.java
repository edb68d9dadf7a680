/*
 * A custom dialog configured through chained setters that only store values; onCreate reads them
 * all once to build the view from the rate_dialog layout. Any setter called after the dialog has
 * been created has no visible effect. The view can hold an optional message, up to two buttons and
 * an optional inflated content view. Both buttons share one listener that tells them apart by view
 * id and then dismisses or cancels the dialog.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import mobi.fenririx.mobile.common.R;

public class AlertBigYesDialog extends Dialog {

    /**
     * A value of 0 means no extra content is inflated.
     */
    private int dialogContentResId;
    private Object attachment;
    /**
     * A non-zero resource id takes precedence over messageStr; when both are unset, the message
     * view is hidden.
     */
    private int messageResId;
    private CharSequence messageStr;

    private int positiveButtonResId;
    private int negativeButtonResId;
    /**
     * These flags become true only through setPositiveButton or setNegativeButton and never go
     * back to false.
     */
    private boolean positiveButtonEnabled;
    private boolean negativeButtonEnabled;

    private FrameLayout.LayoutParams contentLayoutParams;
    private ViewGroup.LayoutParams dialogLayoutParams;

    private OnClickListener onContentClickListener;
    private OnClickListener onPositiveButtonClickListener;
    private OnClickListener onNegativeButtonClickListener;

    public AlertBigYesDialog(Context context) {
        // Uses the RateDialog style by default; touching outside the dialog cancels it.
        super(context, R.style.RateDialog);
        setCanceledOnTouchOutside(true);
    }

    public AlertBigYesDialog(Context context, int theme) {
        super(context, theme);
        setCanceledOnTouchOutside(true);
    }

    public AlertBigYesDialog setMessage(int messageResId) {
        this.messageResId = messageResId;
        return this;
    }

    public AlertBigYesDialog setMessage(CharSequence messageStr) {
        this.messageStr = messageStr;
        return this;
    }

    public AlertBigYesDialog setContent(int dialogContentId) {
        this.dialogContentResId = dialogContentId;
        return this;
    }

    public AlertBigYesDialog setContentLayoutParams(FrameLayout.LayoutParams
                                                            layoutParams) {
        this.contentLayoutParams = layoutParams;
        return this;
    }

    public AlertBigYesDialog setDialogLayoutParams(ViewGroup.LayoutParams
                                                           layoutParams) {
        this.dialogLayoutParams = layoutParams;
        return this;
    }

    /**
     * The attachment is only stored and returned for callers; the dialog itself never reads it.
     */
    public Object getAttachment() {
        return attachment;
    }

    public AlertBigYesDialog setAttachment(Object attachment) {
        this.attachment = attachment;
        return this;
    }

    public AlertBigYesDialog setContentClickListener(OnClickListener
                                                             onClickListener) {
        this.onContentClickListener = onClickListener;
        return this;
    }

    /**
     * Passes 0 as the which argument. This listener is attached only when onContentClickListener
     * is set, so the call never sees a null listener.
     */
    private View.OnClickListener onContentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onContentClickListener.onClick(AlertBigYesDialog.this, 0);
        }
    };

    public AlertBigYesDialog setPositiveButton(int textResId,
                                               OnClickListener onClickListener) {
        this.positiveButtonResId = textResId;
        this.positiveButtonEnabled = true;
        this.onPositiveButtonClickListener = onClickListener;
        return this;
    }

    public AlertBigYesDialog setNegativeButton(int textResId, OnClickListener
            onClickListener) {
        this.negativeButtonResId = textResId;
        this.negativeButtonEnabled = true;
        this.onNegativeButtonClickListener = onClickListener;
        return this;
    }

    /**
     * Defaults to true. When false, the negative button runs its callback but leaves the dialog
     * open.
     */
    private boolean dismissOnNegativeButtonClick = true;
    public void setDismissOnNegativeButtonClick(boolean value) {
        this.dismissOnNegativeButtonClick = value;
    }

    /**
     * A button that was never configured still has this listener attached, but its enabled flag is
     * false, so clicks on it do nothing.
     */
    private final View.OnClickListener onButtonClickListener = new
            View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.positive_button) {
                        if (positiveButtonEnabled) {
                            if (onPositiveButtonClickListener != null)
                                onPositiveButtonClickListener.onClick(
                                        AlertBigYesDialog.this,
                                        DialogInterface.BUTTON_POSITIVE);
                            // The positive button always dismisses after its callback, even when
                            // no listener was given.
                            AlertBigYesDialog.this.dismiss();
                        }
                    } else if (id == R.id.negative_button) {
                        if (negativeButtonEnabled) {
                            if (onNegativeButtonClickListener != null)
                                onNegativeButtonClickListener.onClick(
                                        AlertBigYesDialog.this,
                                        DialogInterface.BUTTON_NEGATIVE);
                            if (dismissOnNegativeButtonClick) {
                                // cancel rather than dismiss, so a cancel listener sees a negative
                                // click the same way as a touch outside.
                                AlertBigYesDialog.this.cancel();
                            }
                        }
                    }
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();

        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // The default width is 274 dp converted to pixels; at density 2.0 that is 548 px. Height
        // wraps the content.
        int desiredWidth = Math.round(274 * density);
        ViewGroup.LayoutParams containerLayoutParams = dialogLayoutParams ;
        if (containerLayoutParams == null) {
            containerLayoutParams = new FrameLayout.LayoutParams(desiredWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        View v = getLayoutInflater().inflate(R.layout.rate_dialog, null);
        // Caller-supplied layout params from setDialogLayoutParams replace the default width
        // entirely.
        setContentView(v, containerLayoutParams);

        TextView positiveButton = (TextView) findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(onButtonClickListener);
        if (positiveButtonEnabled) {
            positiveButton.setText(positiveButtonResId);
        } else {
            // An unset positive button is hidden.
            positiveButton.setVisibility(View.GONE);
        }

        TextView negativeButton = (TextView) this.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(onButtonClickListener);
        // An unset negative button stays visible with whatever text the layout gives it, although
        // clicking it does nothing.
        if (negativeButtonEnabled) {
            negativeButton.setText(negativeButtonResId);
        }

        TextView messageTextView = (TextView) findViewById(R.id.message);
        if (messageResId != 0) {
            messageTextView.setText(messageResId);
        } else if (messageStr != null) {
            messageTextView.setText(messageStr);
        } else {
            messageTextView.setVisibility(View.GONE);
        }

        FrameLayout content;
        // Extra content is inflated into the dialogContent frame without attaching it, so it is
        // added below either with its own params or with the caller's params.
        if (dialogContentResId != 0) {
            content = (FrameLayout) v.findViewById(R.id.dialogContent);
            View innerContent = getLayoutInflater().inflate(dialogContentResId, content, false);
            if (contentLayoutParams == null) {
                content.addView(innerContent);
            } else {
                content.addView(innerContent, contentLayoutParams);
            }
            if (onContentClickListener != null) {
                innerContent.setOnClickListener(onContentClick);
            }
        }
    }
}
