/*
 * A chained-setter dialog that stores every option and builds its view once in onCreate from the
 * alert_dialog layout, themed with DialogTheme by default. The setters therefore take effect only
 * before the dialog is first created. It matches AlertBigYesDialog in message, button and content
 * handling. The difference is that on Lollipop and later both buttons get a ripple background
 * drawable.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import mobi.fenririx.mobile.common.R;

public class AlertDialog extends Dialog {
    /**
     * A value of 0 means no custom content view is added.
     */
    private int dialogContentResId;
    private Object attachment;
    /**
     * When both message fields are set, the resource id wins; when neither is set, the message row
     * is hidden.
     */
    private int messageResId;
    private CharSequence messageStr;

    private int positiveButtonResId;
    private int negativeButtonResId;
    /**
     * Only the two button setters turn these flags on; without them the matching button ignores
     * clicks.
     */
    private boolean positiveButtonEnabled;
    private boolean negativeButtonEnabled;

    private FrameLayout.LayoutParams contentLayoutParams;
    private ViewGroup.LayoutParams dialogLayoutParams;

    private OnClickListener onContentClickListener;
    private OnClickListener onPositiveButtonClickListener;
    private OnClickListener onNegativeButtonClickListener;

    public AlertDialog(Context context) {
        // Falls back to DialogTheme; touching outside the dialog cancels it.
        super(context, R.style.DialogTheme);
        setCanceledOnTouchOutside(true);
    }

    public AlertDialog(Context context, int theme) {
        super(context, theme);
        setCanceledOnTouchOutside(true);
    }

    public AlertDialog setMessage(int messageResId) {
        this.messageResId = messageResId;
        return this;
    }

    public AlertDialog setMessage(CharSequence messageStr) {
        this.messageStr = messageStr;
        return this;
    }

    public AlertDialog setContent(int dialogContentId) {
        dialogContentResId = dialogContentId;
        return this;
    }

    public AlertDialog setContentLayoutParams(FrameLayout.LayoutParams
                                                      layoutParams) {
        this.contentLayoutParams = layoutParams;
        return this;
    }

    public AlertDialog setDialogLayoutParams(ViewGroup.LayoutParams
                                                     layoutParams) {
        this.dialogLayoutParams = layoutParams;
        return this;
    }

    /**
     * The attachment is held only for callers to read back and plays no part in building or
     * handling the dialog.
     */
    public Object getAttachment() {
        return attachment;
    }

    public AlertDialog setAttachment(Object attachment) {
        this.attachment = attachment;
        return this;
    }

    public AlertDialog setContentClickListener(OnClickListener
                                                       onClickListener) {
        onContentClickListener = onClickListener;
        return this;
    }

    /**
     * The which value passed is 0. This listener is registered only when a content click listener
     * exists, so onContentClickListener is non-null whenever it runs.
     */
    private View.OnClickListener onContentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onContentClickListener.onClick(AlertDialog.this, 0);
        }
    };

    public AlertDialog setPositiveButton(int textResId, OnClickListener
            onClickListener) {
        positiveButtonResId = textResId;
        positiveButtonEnabled = true;
        onPositiveButtonClickListener = onClickListener;
        return this;
    }

    public AlertDialog setNegativeButton(int textResId, OnClickListener
            onClickListener) {
        negativeButtonResId = textResId;
        negativeButtonEnabled = true;
        onNegativeButtonClickListener = onClickListener;
        return this;
    }

    /**
     * True unless changed; when false, a negative click calls its listener and the dialog stays on
     * screen.
     */
    private boolean dismissOnNegativeButtonClick = true;

    public void setDismissOnNegativeButtonClick(boolean value) {
        dismissOnNegativeButtonClick = value;
    }

    /**
     * One listener serves both buttons and chooses its branch by the clicked view's id.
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
                                        AlertDialog.this,
                                        DialogInterface.BUTTON_POSITIVE);
                            // Dismissal follows the positive callback whether or not a listener
                            // was given.
                            AlertDialog.this.dismiss();
                        }
                    } else if (id == R.id.negative_button) {
                        if (negativeButtonEnabled) {
                            if (onNegativeButtonClickListener != null)
                                onNegativeButtonClickListener.onClick(
                                        AlertDialog.this,
                                        DialogInterface.BUTTON_NEGATIVE);
                            // Calling cancel means any cancel listener also fires on a negative
                            // click.
                            if (dismissOnNegativeButtonClick)
                                AlertDialog.this.cancel();
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // 274 dp converted with the screen density, e.g. 274 × 3.0 = 822 px, is the default width
        // when no dialog layout params were supplied.
        int desiredWidth = Math.round(274 * density);
        ViewGroup.LayoutParams containerLayoutParams = dialogLayoutParams;
        if (containerLayoutParams == null)
            containerLayoutParams = new FrameLayout.LayoutParams(desiredWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

        View v = getLayoutInflater().inflate(R.layout.alert_dialog, null);
        setContentView(v, containerLayoutParams);

        TextView positiveButton = (TextView) findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(onButtonClickListener);
        if (positiveButtonEnabled)
            positiveButton.setText(positiveButtonResId);
        else
            positiveButton.setVisibility(View.GONE);

        TextView negativeButton = (TextView) this.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(onButtonClickListener);
        // The negative button is never hidden; left unset, it keeps the layout's text and its
        // clicks are ignored.
        if (negativeButtonEnabled)
            negativeButton.setText(negativeButtonResId);

        // The ripple is applied on top of the visibility choices above, so a hidden positive
        // button still gets the new background.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setRippleEffect(positiveButton);
            setRippleEffect(negativeButton);
        }

        TextView messageTextView = (TextView) findViewById(R.id.message);
        if (messageResId != 0)
            messageTextView.setText(messageResId);
        else if (messageStr != null)
            messageTextView.setText(messageStr);
        else
            messageTextView.setVisibility(View.GONE);

        FrameLayout content;
        if (dialogContentResId != 0) {
            content = (FrameLayout) v.findViewById(R.id.dialogContent);
            // The content is inflated against the frame without attaching it, so it is added
            // afterwards with either the default or the caller's layout params.
            View innerContent = getLayoutInflater().inflate(dialogContentResId,
                    content, false);
            if (contentLayoutParams == null) {
                content.addView(innerContent);
            } else {
                content.addView(innerContent, contentLayoutParams);
            }
            if (onContentClickListener != null)
                innerContent.setOnClickListener(onContentClick);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setRippleEffect(View v) {
        // Replaces each button's whole background with the ripple_ef drawable; it is called only
        // on Lollipop and later.
        v.setBackground(getContext().getResources().getDrawable(R.drawable
                .ripple_ef));
    }
}
