/*
 * Sorts a container's children by pseudoZ so that higher values come first, by selection: for each
 * position it finds the largest greater pseudoZ further on and moves that child into the position.
 * Children whose pseudoZ is NaN are never chosen as a maximum, and a NaN child at a position is
 * left there.
 */
package rs.lib.actor;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

public class ZOrderSorter {
    public static void sortByZ(DisplayObjectContainer container){
        int numChildren = container.children.size();
        for (int i = 0; i < numChildren; i++) {
            DisplayObject child = container.getChildAt(i);
            // The current child's own pseudoZ is the threshold, so only strictly larger values
            // cause a move.
            float maxZ = child.pseudoZ;
            if(Float.isNaN(maxZ)) continue;

            DisplayObject maxChild = null;
            // Example: [1, 3, 2] becomes [3, 1, 2] at i=0 and [3, 2, 1] at i=1.
            for (int j = i; j < numChildren; j++) {
                DisplayObject dob = container.getChildAt(j);
                if(dob.pseudoZ>maxZ) {
                    maxChild = dob;
                    maxZ = dob.pseudoZ;
                }
            }

            if(maxChild==null) continue;

            if(maxChild==child) {
                Logger.logSevere("unexpected");
            }
            int childIndex = container.children.indexOf(child);
            container.addChildAt(maxChild, childIndex);
        }

    }

    public static void sort(DisplayObjectContainer container) {
        sortByZ(container);
    }
}
