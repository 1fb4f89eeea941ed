/*
 * Immutable value for one battery reading: a charge level and a remaining time split into hours
 * and minutes. equals and hashCode use all three ints.
 */
package net.beldenor.model;

public final class BatteryInfoModel {
   private final int level;

   private final int hours;

   private final int minutes;

   /**
    * No range check is made; the three ints are stored exactly as given.
    */
   public BatteryInfoModel(int level, int hours, int minutes) {
      this.level = level;
      this.hours = hours;
      this.minutes = minutes;
   }

   public final int getHours() {
      return this.hours;
   }

   public final int getLevel() {
      return this.level;
   }

   public final int getMinutes() {
      return this.minutes;
   }

   public boolean equals(Object o) {
      if (this != o) {
         if (o instanceof BatteryInfoModel) {
            BatteryInfoModel other = (BatteryInfoModel)o;
            if (this.level == other.level && this.hours == other.hours && this.minutes == other.minutes) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      // Example: level 50, hours 2, minutes 5 gives (50*31+2)*31+5 = 48117.
      int hash = this.level;
      return (hash * 31 + this.hours) * 31 + this.minutes;
   }

   public String toString() {
      return "BatteryInfoModel(level=" + this.level + ", hours=" + this.hours + ", minutes=" + this.minutes + ")";
   }
}
