/*
 * Paywall screen that preloads an interstitial ad. When the close image is tapped, it shows that
 * ad and moves to MainActivity once the ad is hidden. The close image is wired up and made visible
 * in onCreate, after the superclass has inflated the layout given to the constructor. Views are
 * looked up through a per-id cache that is created lazily.
 */
package net.beldenor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import net.beldenor.R;
import net.beldenor.utils.ads.AdsDelegate;
import net.beldenor.utils.ads.AdsManager;

public final class PaywallActivity extends AppCompatActivity {
   private HashMap viewCache;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The one-argument overload leaves the second argument at its default value.
      AdsManager.INSTANCE.loadInterstitial(this);
      ((ImageView)this.findCachedView(R.id.img_close)).setOnClickListener((android.view.View.OnClickListener)(new android.view.View.OnClickListener() {
         public final void onClick(View it) {
            // The one-argument overload leaves the second argument at its default value.
            AdsManager.INSTANCE.showInterstitial(new AdsDelegate() {
               public void onAdLoaded() {
                  AdsDelegate.DefaultImpls.onAdLoaded(this);
               }

               // Only the hidden callback navigates: it opens MainActivity and finishes this
               // activity, so pressing back does not return to the paywall.
               public void onAdHidden() {
                  Intent activityIntent = new Intent(PaywallActivity.this.getApplicationContext(), MainActivity.class);
                  PaywallActivity.this.startActivity(activityIntent);
                  PaywallActivity.this.finish();
               }

               public void onAdClosed() {
                  AdsDelegate.DefaultImpls.onAdClosed(this);
               }
            });
         }
      }));
      ImageView closeButton = (ImageView)this.findCachedView(R.id.img_close);
      closeButton.setVisibility(View.VISIBLE);
      AdsManager.INSTANCE.initialize(this);
   }

   /**
    * Returns the cached view for an id and calls findViewById on a miss. A null result is stored
    * but reads back as null, so that id is looked up again next time.
    */
   public View findCachedView(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   public PaywallActivity() {
      super(R.layout.activity_paywall);
   }
}
