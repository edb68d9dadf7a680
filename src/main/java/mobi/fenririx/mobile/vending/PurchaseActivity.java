/*
 * Shows one decoration pack for purchase and runs its in-app billing. onCreate finds the pack from
 * the "pack" intent extra, fills the list with its preview cards and store icon, and starts
 * billing setup asynchronously. On success, queryList asks for the inventory of every paid pack,
 * and the inventory listener saves it and fills in title, description and price. Tapping the
 * enabled buy button launches the purchase flow, whose result comes back through onActivityResult;
 * a success records the purchase and finishes with the pack id as the result code. onDestroy sets
 * mHelper to null, and the async callbacks check it before acting.
 */
package mobi.fenririx.mobile.vending;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.Group;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.GestureDetectorLayout;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.vending.util.IabHelper;
import mobi.fenririx.mobile.vending.util.IabResult;
import mobi.fenririx.mobile.vending.util.Inventory;
import mobi.fenririx.mobile.vending.util.Purchase;
import mobi.fenririx.mobile.vending.util.SkuDetails;

public class PurchaseActivity extends BcamDefaultActivity implements BuyClickListener{
    // The helper object
    private IabHelper mHelper;
    /**
     * Kept as a field so the retry button in complain can restart setup with the same listener.
     */
    private IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener;
    /**
     * Set only after a successful inventory query; the purchase callback in buy adds the new
     * purchase to it.
     */
    private Inventory inventory;
    private Decorations decorations;
    private CardPreviewAdapter adapter;
    private Group group;
    private Button buyButton;
    private GestureDetector gestureDetector;
    private View header;
    private View progress;
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            
            PurchaseActivity.this.inventory = inventory;
            // The restore toast appears only when inventory.was reports false and at least one
            // purchase exists; the inventory is saved in either case.
            if(!inventory.was(PurchaseActivity.this) && inventory.hasAnyPurchase()){
                Toast.makeText(PurchaseActivity.this, R.string.purchases_restored, Toast.LENGTH_LONG).show();
            }
            
            inventory.save(PurchaseActivity.this);
            updateUi(inventory);
            setWaitScreen(false);
        }
    };
    
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activities.finishActivity(PurchaseActivity.this);
        }
    };
    
    private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String key, Bitmap bitmap) {
            // The same loader also serves the preview cards, so only the key matching the pack's
            // store icon updates the header.
            if(key.equals(group.storeIcon))
                adapter.setStoreIcon(bitmap);
        }
    };

    @Override
    public void buy(Group pack) {
      // The SKU is the pack id as a decimal string, matching the list built in queryList; 1 is the
      // request code passed to the billing helper.
      mHelper.launchPurchaseFlow(this, ""+pack.id, 1, 
                new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            logResult(result, info);
            if (result.isFailure()) {
                // -1005: the user cancelled the purchase
                if(result.getResponse()!= -1005){
                    complain("Error purchasing: " + result);
                    setWaitScreen(false);
                }
                return;
            }
                  
            // Saved right away so that the stored inventory includes the new purchase.
            inventory.addPurchase(info);
            inventory.save(PurchaseActivity.this);
            buyButton.setEnabled(false);
            buyButton.setText(R.string.purchased);
            
            // The result code is the SKU parsed back to an int, so SKU "42" returns result 42 to
            // the caller.
            setResult(Integer.parseInt(info.getSku()));
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
        }

        
      });
    }

    private void logResult(IabResult result, Purchase info) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("code", String.valueOf(result.getResponse()));
        params.put("info", (info != null ? info.getSku() : "null"));
        FlurryAgent.logEvent("Purchase result", params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper consumes the result of the purchase flow it launched; any other
        // result goes to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("onActivityResult handled by IABUtil.");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_activity);
        
        // -1 is the default when the extra is absent, and getGroup then matches only a group whose
        // id is -1.
        long pack = getIntent().getLongExtra("pack", -1);
        
        logOnCreate(pack);

        decorations = new Decorations(AppImpl.from(this).db());
        group = getGroup(pack);
        
        findViewById(R.id.backButton).setOnClickListener(onBackClickListener);
        progress = findViewById(R.id.progress);
        ListView list = (ListView)findViewById(R.id.list);
        
        String base64EncodedPublicKey = AppImpl.from(this).getPublicKey();

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // There was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                // Inventory is queried only after setup succeeds; a failed setup leaves the button
                // disabled with its waiting text.
                queryList();
            }
        };
        mHelper.startSetup(onIabSetupFinishedListener);
        
        PictureLoader pictureLoader = new PictureLoader(this, 16, 1);

        // previewCards holds the card image URLs separated by semicolons, and each one becomes an
        // image row below the header.
        String[] urls = group.previewCards.split(";");
        adapter = new CardPreviewAdapter(this, pictureLoader, 0, Arrays.asList(urls));
        list.setAdapter(adapter);
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(group.name);

        Bitmap bitmap = pictureLoader.getPicture(group.storeIcon);
        // The listener is registered only on a cache miss; a cached icon is set directly.
        if(bitmap == null){
            pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
            Callable<Bitmap> loadPhotoCallable = new LoadPictureFromUrlCallable(group.storeIcon, AppImpl.from(this).httpClient());
            pictureLoader.requestPhoto(group.storeIcon, loadPhotoCallable);
        }else{
            adapter.setStoreIcon(bitmap);
        }
        
        buyButton = (Button)findViewById(R.id.button_buy);
        header = findViewById(R.id.pack_header);
        // The button stays disabled until updatePurchaseLayout knows the price and purchase state.
        buyButton.setEnabled(false);
        buyButton.setText("Wait...");

        GestureDetectorLayout gestureDetectorLayout = (GestureDetectorLayout)findViewById(R.id.gesture_detector);
        gestureDetector = new GestureDetector(this, closingGestureListener);
        // Double taps and long presses are turned off, so the detector handles only the remaining
        // gestures.
        gestureDetector.setOnDoubleTapListener(null);
        gestureDetector.setIsLongpressEnabled(false);
        
       
        gestureDetectorLayout.setTouchListener(onTouchListener);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(view.getChildCount() > 0){
                    View c = view.getChildAt(0);                    
                    // The scroll distance is estimated as if every row had the first visible row's
                    // height, plus how far that row has moved above the top.
                    int scrolly = -c.getTop() + view.getFirstVisiblePosition() * c.getHeight(); 
                    // The header background fades in over the first 100 pixels of scroll and stops
                    // at alpha 239: scrolly 50 gives 127, and from 94 on the value is capped at
                    // 239.
                    header.getBackground().setAlpha(Math.min(scrolly*255/100, 239));
                }
            }
        });
    }

    private void logOnCreate(long pack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("code", String.valueOf(pack));
        FlurryAgent.logEvent("Purchase open", params);
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Reads the pack from the view's tag, which updatePurchaseLayout sets on the buy button.
     */
    private android.view.View.OnClickListener onBuyClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buy((Group)v.getTag());
        }
    };
    
    /**
     * Does a linear search over all groups by id and returns null when none matches.
     */
    private Group getGroup(long pack) {
        Map<Long, Group> groups = decorations.getGroups();
        Group result = null;
        for(Group group: groups.values()){
            if(group.id == pack){
                result = group;
                break;
            }
        }
        return result;
    }

    private void queryList() {
        if (mHelper == null) return;
        
        List<String> skuList = new ArrayList<String>();
        // The id of every paid pack is queried, not only the one shown, so the saved inventory
        // covers all of them.
        List<Group> packs = decorations.getPayedPacks();
        for(Group pack: packs)
            skuList.add(""+pack.id);

        // The first argument asks for item details as well, which updateUi reads for title,
        // description and price.
        mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
    }
    
    private void updateUi(Inventory inventory) {
        progress.setVisibility(View.GONE);

        SkuDetails skuDetails = inventory.getSkuDetails(Long.toString(group.id));
        // Without details for this pack's id there is no price to show, so the screen shows a
        // toast and closes.
        if(skuDetails == null){
            noGroupFound();
            return;
        }
        // The price text from the SKU details is copied into the group and later shown as the
        // button label.
        group.price = skuDetails.getPrice();
        updatePurchaseLayout(skuDetails.getTitle(), skuDetails.getDescription());
    }

    private void updatePurchaseLayout(String title, String description) {
        adapter.updatePurchaseLayout(title, description, group, onBuyClickListener);
        TextView titleView = ((TextView)findViewById(R.id.pack_title));
        titleView.setText(title);

        buyButton.setTag(group);
        buyButton.setOnClickListener(onBuyClickListener);
        // An owned pack keeps the button disabled and labelled as purchased; otherwise tapping the
        // button starts buy.
        if(decorations.isPurchased(this, group.id)){
            buyButton.setEnabled(false);
            buyButton.setText(R.string.purchased);
        }else{
            buyButton.setEnabled(true);
            String price = group.price;
            buyButton.setText(price);
        }
    }

    private void noGroupFound() {
        Toast.makeText(this, "Google Play error. Try again later." , Toast.LENGTH_LONG).show();
        Activities.finishActivity(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // very important:
        if (mHelper != null) {
            // After dispose the field is set to null, which the inventory listener and queryList
            // check so they can ignore late callbacks.
            mHelper.dispose();
            mHelper = null;
        }
    }
    
    void setWaitScreen(boolean set) {
        progress.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    void complain(String message) {
        // Without a network, the detailed billing message is replaced by a generic no-network
        // text.
        if(!Utils.isNetworkAvailable(this))
            message = getString(R.string.network_not_available);
        new AlertDialog(this)
            .setMessage(message)
            .setNegativeButton(R.string.dialog_exitButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Activities.finishActivity(PurchaseActivity.this);
                }
            })
            .setPositiveButton(R.string.dialog_retryButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mHelper != null){
                        // Retry repeats whichever step failed: setup if it never completed,
                        // otherwise the inventory query.
                        if(!mHelper.mSetupDone)
                            mHelper.startSetup(onIabSetupFinishedListener);
                        else
                            queryList();
                    }
                }
            })
            .show();
    }
}
