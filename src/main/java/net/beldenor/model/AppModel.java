/*
 * Immutable holder for an app's name, icon drawable and size. Its equals, hashCode and toString
 * are built from those three fields. Any of the three may be null, and every comparison and hash
 * accepts null as a normal value.
 */
package net.beldenor.model;

import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class AppModel {
   private final String appName;

   private final Drawable appIcon;

   private final Integer appSize;

   public AppModel(String appName, Drawable appIcon, Integer appSize) {
      this.appName = appName;
      this.appIcon = appIcon;
      this.appSize = appSize;
   }

   public final String getAppName() {
      return this.appName;
   }

   public final Drawable getAppIcon() {
      return this.appIcon;
   }

   public final Integer getAppSize() {
      return this.appSize;
   }

   public boolean equals(Object o) {
      if (this != o) {
         if (o instanceof AppModel) {
            AppModel other = (AppModel)o;
            // Intrinsics.areEqual treats two nulls as equal and otherwise uses the first value's
            // equals, so the icon is compared by the drawable's own equals.
            if (Intrinsics.areEqual(this.appName, other.appName) && Intrinsics.areEqual(this.appIcon, other.appIcon) && Intrinsics.areEqual(this.appSize, other.appSize)
               )
             {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      String name = this.appName;
      // Null fields hash as 0, so an instance with all three fields null hashes to 0.
      int result = (name != null ? name.hashCode() : 0) * 31;
      Drawable icon = this.appIcon;
      result = (result + (icon != null ? icon.hashCode() : 0)) * 31;
      Integer size = this.appSize;
      return result + (size != null ? size.hashCode() : 0);
   }

   public String toString() {
      return "AppModel(appName=" + this.appName + ", appIcon=" + this.appIcon + ", appSize=" + this.appSize + ")";
   }
}
