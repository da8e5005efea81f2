/*
 * Shows a full-width drop-down popup that lists the names of a sub-category list below an anchor
 * view, and reports which row was tapped. The constructor inflates the layout, connects the list
 * to the inner adapter, which reads the stored list on each call, sizes the popup, and wires an
 * up-arrow image inside it to close the popup. Call show() to display it. A row tap calls the
 * optional listener with the row position, then closes the popup. A tap on the arrow only closes
 * it.
 */
package com.ixbedor.sm.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.SubCategoryItemInfo;

import java.util.ArrayList;

public class UserShopTypeDialog implements AdapterView.OnItemClickListener {

    private static final String Tag = "UserShopTypeDialog";

    private Activity mActivity;

    private ListView mLvType;

    private PopupWindow mPopupWindow;

    /**
     * Stored by reference and never checked for null here. The adapter reports an empty list when
     * it is null.
     */
    private ArrayList<SubCategoryItemInfo> categorys;

    /**
     * An image inside the popup's own layout. Tapping it closes the popup without calling the
     * listener.
     */
    private ImageView mIvUp;

    public interface OnPopItemClickListener {
        void onItemClick(int index);
    }

    private OnPopItemClickListener listener;

    public UserShopTypeDialog(Activity activity, ArrayList<SubCategoryItemInfo> categorys) {
        mActivity = activity;

        View view = LayoutInflater.from(mActivity).inflate(R.layout.view_shoptype_dialog, null);
        mLvType = (ListView) view.findViewById(R.id.lv_userShopType);
        mLvType.setOnItemClickListener(this);
        mLvType.setFastScrollEnabled(false);
        this.categorys = categorys;
        ServerAdapter sa = new ServerAdapter();
        mLvType.setAdapter(sa);
        // The width comes from Common.mCurWidthPixels and is read only once, here. Later changes
        // to that field do not resize this popup.
        mPopupWindow = new PopupWindow(view, Common.mCurWidthPixels, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 需要设置一下此参数，点击外边可消失
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mIvUp = (ImageView) view.findViewById(R.id.iv_up);
        mIvUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only dismisses. No item index is reported for this tap.
                mPopupWindow.dismiss();
            }
        });
    }

    public void show(View v) {
        // The list's scroll position is not reset, so a reopened popup shows the rows where it was
        // left.
        mPopupWindow.showAsDropDown(v, 0, 0);
        // 设置允许在外点击消失
        mPopupWindow.setFocusable(true);
        // Together with the background drawable set in the constructor, this lets a tap outside
        // the popup close it.
        mPopupWindow.setOutsideTouchable(true);
        // 刷新状态
        mPopupWindow.update();
    }

    /* 
     * 设置列表项点击监听
     */
    public void setOnPopItemClickListener(OnPopItemClickListener l) {
        listener = l;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is optional. The index it receives is the position in the list passed to
        // the constructor.
        if (listener != null) {
            listener.onItemClick(position);
        }
        // Closes the popup after every row tap, whether or not a listener is set.
        mPopupWindow.dismiss();
    }

    private class ServerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as 0 rows, so getItem and getView are not called.
            return categorys == null ? 0 : categorys.size();
        }

        @Override
        public Object getItem(int position) {
            return categorys.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so the id in onItemClick equals the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row and caches its text view in a holder tag only when no view can be
            // recycled. Otherwise it reuses the cached holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.view_usershop_dialog_item, null);
                holder = new ViewHolder();
                holder.setTvGift((TextView) convertView.findViewById(R.id.tv_userShopType));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Fills the row with the item's name, so each row shows the list entry at that
            // position.
            holder.getTvGift().setText(categorys.get(position).getName());

            return convertView;
        }

    }

    /* 
     * 将每次需要findViewById的viewHolder缓存在view中，方便调用
     */
    private class ViewHolder {

        /**
         * Caches the row's text view so that it is looked up only once per inflated row.
         */
        private TextView tvGift;

        public void setTvGift(TextView tvGift) {
            this.tvGift = tvGift;
        }

        public TextView getTvGift() {
            return tvGift;
        }
    }
}
