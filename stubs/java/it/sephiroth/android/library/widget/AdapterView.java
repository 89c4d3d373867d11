// Stands in for it.sephiroth.android.library.widget.AdapterView (adapter view base of the HListView library).
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener mOnItemClickListener;

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) {
            return false;
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        // A position at or past the adapter's count gives null in this stub, unlike the library's
        // AdapterView, which passes it on to the adapter's getItem.
        return (adapter == null || position < 0 || position >= adapter.getCount()) ? null : adapter.getItem(position);
    }
}
