// Stand-in for the Android support library's LinearLayoutManager: the RecyclerView stand-in is a
// ListView, which lays its rows out vertically by itself.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Context is ignored; the library's manager does the layout.
     */
    public LinearLayoutManager(Context context) {
    }
}
