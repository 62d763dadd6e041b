/*
 * Keeps three date-keyed maps of amounts (dry milk, mother milk bottle and total) in step by
 * writing the same date key to all three at once. The maps are the ones passed to the constructor,
 * so clear empties the caller's maps too.
 */
package obvetra.application.evvolin.data;

import java.util.HashMap;

public class TotalAmounts {
    public HashMap<String, Float> dryMilkAmounts;
    public HashMap<String, Float> motherMilkBottleAmounts;
    public HashMap<String, Float> totalAmounts;

    public TotalAmounts(HashMap<String, Float> dry, HashMap<String, Float> milk, HashMap<String, Float> total ) {
        dryMilkAmounts = dry;
        motherMilkBottleAmounts = milk;
        totalAmounts = total;
    }

    public void clear() {
        dryMilkAmounts.clear();
        motherMilkBottleAmounts.clear();
        totalAmounts.clear();
    }

    /**
     * The keys are not removed: each map keeps the date with an amount of 0.
     */
    public void removeDate(String date) {
        dryMilkAmounts.put(date, 0f);
        motherMilkBottleAmounts.put(date, 0f);
        totalAmounts.put(date, 0f);
    }
    public void putDate(String date, Float total, Float dm, Float mb ) {
        dryMilkAmounts.put(date, dm);
        motherMilkBottleAmounts.put(date, mb);
        totalAmounts.put(date, total);
    }
}
