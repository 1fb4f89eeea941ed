/*
 * Battery-saver screen that shows the current charge as coloured text and Lottie animations and
 * lets the user pick one of three modes. onActivityCreated collects the mode buttons, registers
 * the shared BatteryHub receiver for battery-changed broadcasts and attaches the click listeners;
 * onDestroy unregisters the receiver. Each onResume marks the saved mode and observes level data,
 * and each update refreshes the texts and reruns updateLevel. Views go through a per-id cache that
 * onDestroyView empties.
 */
package net.beldenor.ui.battery;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.beldenor.R;
import net.beldenor.model.BatteryInfoModel;
import net.beldenor.ui.custom.ButtonBatteryMode;
import net.beldenor.utils.BatteryReceiver;
import net.beldenor.utils.PrefsHelper;
import net.beldenor.utils.TitledItem;
import net.beldenor.utils.view.ViewVisibilityKt;

public final class BatteryFragment extends Fragment implements TitledItem {
   /**
    * The three mode buttons, added in onActivityCreated; selectMode walks this list to reset every
    * button before highlighting one.
    */
   private final ArrayList<ButtonBatteryMode> buttons;
   private HashMap cachedViews;

   /**
    * Returns the menu selector drawable resource id.
    */
   public int getLevel() {
      return R.drawable.menu_battery_selector;
   }

   /**
    * Leaves at most one button active: every listed button is set inactive first, then the given
    * one, if not null, is set active. Passing null leaves all of them inactive.
    */
   private final void selectMode(ButtonBatteryMode selected) {
      Iterator<ButtonBatteryMode> iterator = this.buttons.iterator();

      while(iterator.hasNext()) {
         ButtonBatteryMode button = iterator.next();
         button.showInactiveState();
      }

      if (selected != null) {
         selected.showActiveState();
      }

   }

   /**
    * Calls run in the order normal, ultra, extreme, and each later call replaces the earlier
    * choice. With both flags set the extreme button ends active; with neither, the normal one
    * does.
    */
   private final void setupModes() {
      this.selectMode((ButtonBatteryMode)this.findCachedView(R.id.btn_normal));
      if (PrefsHelper.instance.isUltraMode()) {
         this.selectMode((ButtonBatteryMode)this.findCachedView(R.id.btn_ultra));
      }

      if (PrefsHelper.instance.isExtremeMode()) {
         this.selectMode((ButtonBatteryMode)this.findCachedView(R.id.btn_extra));
      }

   }

   /**
    * Plays a two-stage animation for the level. A one-shot intro runs on the animation view, and
    * when it ends the looping view is shown and started. Both stages pick their assets with the
    * same level ranges.
    */
   private final void updateLevel(int level) {
      LottieAnimationView animationView = (LottieAnimationView)this.findCachedView(R.id.animation_double);
      // The loop view stays hidden until the intro's end callback shows it, so the two are never
      // visible together at the start.
      ViewVisibilityKt.setVisible((View)animationView, false);
      LottieAnimationView doubleView;
      int doubleRes;
      // Red for 0-33, yellow for 34-66, green otherwise.
      if (0 <= level && 33 >= level) {
         doubleView = (LottieAnimationView)this.findCachedView(R.id.animation_double);
         doubleRes = R.raw.battery_saver_2_crop;
         doubleView.setAnimation(doubleRes);
         ((LottieAnimationView)this.findCachedView(R.id.animation_double)).setMaxFrame(212);
      } else if (34 <= level && 66 >= level) {
         doubleView = (LottieAnimationView)this.findCachedView(R.id.animation_double);
         doubleRes = R.raw.battery_saver_yellow_2_crop;
         doubleView.setAnimation(doubleRes);
         ((LottieAnimationView)this.findCachedView(R.id.animation_double)).setMaxFrame(212);
      } else {
         ((LottieAnimationView)this.findCachedView(R.id.animation_double)).setAnimation(R.raw.battery_saver_green_2_crop);
         ((LottieAnimationView)this.findCachedView(R.id.animation_double)).setMaxFrame(300);
      }

      animationView = (LottieAnimationView)this.findCachedView(R.id.animation_double);
      // The second animation loops without end.
      animationView.setRepeatCount(LottieDrawable.INFINITE);
      // Once the intro animation ends, show and play the looping one.
      Animator.AnimatorListener listener = (Animator.AnimatorListener)(new Animator.AnimatorListener() {
         public void onAnimationRepeat(Animator animation) {
         }

         public void onAnimationEnd(Animator animation) {
            LottieAnimationView loopView = (LottieAnimationView)BatteryFragment.this.findCachedView(R.id.animation_double);
            ViewVisibilityKt.setVisible((View)loopView, true);
            ((LottieAnimationView)BatteryFragment.this.findCachedView(R.id.animation_double)).playAnimation();
         }

         public void onAnimationCancel(Animator animation) {
         }

         public void onAnimationStart(Animator animation) {
         }
      });
      // The intro plays once (repeat count 0), is capped at 30% progress, and its listener hands
      // over to the loop.
      animationView = (LottieAnimationView)this.findCachedView(R.id.animation);
      animationView.setRepeatCount(0);
      ((LottieAnimationView)this.findCachedView(R.id.animation)).setMaxFrame(70);
      int introRes;
      // Example: level 50 picks the yellow intro here and the yellow loop above; level 80 or -1
      // picks green for both.
      if (0 <= level && 33 >= level) {
         introRes = R.raw.battery_saver_crop;
      } else if (34 <= level && 66 >= level) {
         introRes = R.raw.battery_saver_yellow_crop;
      } else {
         introRes = R.raw.battery_saver_green_crop;
      }

      int raw = introRes;
      ((LottieAnimationView)this.findCachedView(R.id.animation)).setAnimation(raw);
      ((LottieAnimationView)this.findCachedView(R.id.animation)).setMaxProgress(0.3F);
      ((LottieAnimationView)this.findCachedView(R.id.animation)).addAnimatorListener(listener);
      ((LottieAnimationView)this.findCachedView(R.id.animation)).playAnimation();
   }

   public boolean isActive() {
      return PrefsHelper.instance.isBatteryBoosted();
   }

   public int getTitle() {
      return R.string.battery_saver_title;
   }

   /**
    * Re-applies the saved mode and subscribes to the shared receiver's level data, in place of
    * the previous resume's observer. Each update sets the time text, colour and percent, then
    * reruns updateLevel.
    */
   public void onResume() {
      super.onResume();
      this.setupModes();
      BatteryHub.getRepository().getLevelData().removeObservers(this);
      BatteryHub.getRepository().getLevelData().observe(this, (Observer<BatteryInfoModel>)(new Observer<BatteryInfoModel>() {
         public final void onChanged(BatteryInfoModel info) {
            if (info != null) {
               TextView remainingTime = (TextView)BatteryFragment.this.findCachedView(R.id.tv_remainig_time);
               // Example: hours 2 and minutes 5 are shown as "2 h 5 m".
               remainingTime.setText((CharSequence)(info.getHours() + " h " + info.getMinutes() + " m"));
            }

            int percents = info.getLevel();
            int levelColor;
            // Uses the same boundaries as updateLevel, so the text colour and the animation colour
            // always match.
            if (0 <= percents && 33 >= percents) {
               levelColor = Color.parseColor("#EA595B");
            } else if (34 <= percents && 66 >= percents) {
               levelColor = Color.parseColor("#F3A34C");
            } else {
               levelColor = Color.parseColor("#70D36A");
            }

            int color = levelColor;
            ((TextView)BatteryFragment.this.findCachedView(R.id.tv_remainig_time)).setTextColor(color);
            TextView percentsView = (TextView)BatteryFragment.this.findCachedView(R.id.tv_percents);
            // Shows the bare number without a percent sign, for example "50".
            percentsView.setText((CharSequence)String.valueOf(percents));

            try {
               int index = 1 + percents / 10;
            } catch (Exception ignored) {
            }

            BatteryFragment.this.updateLevel(percents);
         }
      }));
   }

   /**
    * Drops every cached view reference, so the next findCachedView call looks each view up again.
    */
   public void clearCachedViews() {
      HashMap views = this.cachedViews;
      if (views != null) {
         views.clear();
      }
   }

   /**
    * Same per-id cache as the activity's. While this.getView() returns null, it returns null without
    * storing anything.
    */
   public View findCachedView(int id) {
      if (this.cachedViews == null) {
         this.cachedViews = new HashMap();
      }

      View view = (View)this.cachedViews.get(id);
      if (view == null) {
         View root = this.getView();
         if (root == null) {
            return null;
         }

         view = root.findViewById(id);
         // A null lookup result is stored but reads back as null, so that id is looked up again
         // next time.
         this.cachedViews.put(id, view);
      }

      return view;
   }

   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      this.buttons.add((ButtonBatteryMode)this.findCachedView(R.id.btn_extra));
      this.buttons.add((ButtonBatteryMode)this.findCachedView(R.id.btn_ultra));
      this.buttons.add((ButtonBatteryMode)this.findCachedView(R.id.btn_normal));
      Context context = this.requireContext();
      BatteryReceiver receiver = BatteryHub.getRepository();
      // Battery-changed is a sticky broadcast, so registering also delivers the current battery
      // state to the receiver right away.
      context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

      // The click handlers are stateless singletons shared by all fragment instances. A failure
      // while attaching them is printed instead of thrown.
      try {
         ((ButtonBatteryMode)this.findCachedView(R.id.btn_normal)).setOnClickListener(NormalModeClick.INSTANCE);
         ((ButtonBatteryMode)this.findCachedView(R.id.btn_ultra)).setOnClickListener(UltraModeClick.INSTANCE);
         ((ButtonBatteryMode)this.findCachedView(R.id.btn_extra)).setOnClickListener(ExtraModeClick.INSTANCE);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void onDestroy() {
      super.onDestroy();

      try {
         // Unregistering a receiver that is not registered throws IllegalArgumentException; the
         // empty catch keeps onDestroy from failing in that case.
         this.requireContext().unregisterReceiver(BatteryHub.getRepository());
      } catch (Exception ignored) {
      }

   }

   public void onDestroyView() {
      super.onDestroyView();
      // The cached views belong to the destroyed view tree, so the cache is emptied to force fresh
      // lookups when a new view is created.
      this.clearCachedViews();
   }

   public BatteryFragment() {
      // Passing the layout id lets Fragment inflate it in its default onCreateView.
      super(R.layout.fragment_battery_saver);
      this.buttons = new ArrayList<>();
   }

   /**
    * Static entry point that lets code outside the class call the private updateLevel on a given
    * fragment.
    */
   public static final void runUpdateLevel(BatteryFragment fragment, int percents) {
      fragment.updateLevel(percents);
   }
}
