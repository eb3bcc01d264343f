/*
 * Runnable that replaces the free-order list items with the given ids, keeps the list's scroll
 * position and then hides the loading indicator. It reads the first visible row and its pixel
 * offset before the update and restores both afterwards.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.List;

// Задача FreeOrderListRestoreTask: обновляет список свободных заказов, сохраняя прокрутку
class FreeOrderListRestoreTask implements Runnable{
    final List ids;
    final ServiceCallback callback;

    FreeOrderListRestoreTask(ServiceCallback callback, List ids) {
        this.callback = callback;
        this.ids = ids;
    }

    public void run(){

        ListView olv = (ListView) callback.activity.findViewById(R.id.freeOrderListView);
        olv.setEmptyView(callback.activity.findViewById(R.id.empty_orders_list));
        int index = olv.getFirstVisiblePosition();
        View v = olv.getChildAt(0);
        // top is the first child's offset from the list's top edge. It is negative when that row
        // is partly scrolled away, e.g. -20 for 20 px hidden, and 0 when no child is laid out.
        int top = (v == null) ? 0 : (v.getTop() );

        Log.d("skat", "\u0422\u0435\u043a\u0443\u0449\u0430\u044f \u043f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 " + index+" "+top);

        try {
            // Any failure while converting or setting items is only printed, so the scroll restore
            // and the loading hide still run.
            callback.activity.freeOrderAdapter.setItems((String[]) ids.toArray(new String[ids.size()]));
        }catch(Exception ec){ec.printStackTrace();}

        Log.d("skat", "\u0412\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0435\u043c \u043f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0443 "+index+" "+top);
        olv.setSelectionFromTop(index, top);
        callback.activity.showFreeOrdersLoading(false);

    }

}
