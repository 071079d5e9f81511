// Stand-in for Wearable's DataClient (play-services-wearable, not served here). No watch is
// paired: the item is accepted and goes nowhere.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DataClient {
    public Task<DataItem> putDataItem(PutDataRequest request) {
        // The request itself is the result here, not an item stored by the data layer.
        return Tasks.<DataItem>forResult(request);
    }
}
