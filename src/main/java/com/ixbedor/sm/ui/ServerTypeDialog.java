/*
 * Shows a drop-down popup that lists the titles of a given category list below an anchor view, and
 * reports which row was tapped. The constructor inflates the layout, connects the list to the
 * inner adapter, which reads the stored list on each call, and builds the popup 120 dp wide. Call
 * show() to display it. A row tap calls the optional listener with the row position, then closes
 * the popup.
 */
package com.ixbedor.sm.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.CategoryInfo;

import java.util.ArrayList;

/* 
 * 选择服务商类型弹出dialog
 */
public class ServerTypeDialog implements AdapterView.OnItemClickListener {

    private static final String Tag = "ServerTypeDialog";

    /**
     * Kept so the adapter can inflate row layouts with the same context after construction.
     */
    private Activity mActivity;

    private ListView lvServerType;

    private PopupWindow mPopupWindow;

    /**
     * Stored by reference, not copied, and never checked for null here. The adapter treats a null
     * list as empty.
     */
    private ArrayList<CategoryInfo> categorys;

    public interface OnPopItemClickListener {
        void onItemClick(int index);
    }

    private OnPopItemClickListener listener;

    public ServerTypeDialog(Activity activity, ArrayList<CategoryInfo> categorys) {
        mActivity = activity;

        View view = LayoutInflater.from(mActivity).inflate(R.layout.sm_layout_servertype, null);
        lvServerType = (ListView) view.findViewById(R.id.lv_serverType);
        lvServerType.setOnItemClickListener(this);
        lvServerType.setFastScrollEnabled(false);
        this.categorys = categorys;
        ServerAdapter sa = new ServerAdapter();
        lvServerType.setAdapter(sa);
        // Converts 120 dp to pixels and truncates. For example, density 1.5 gives 180 px and
        // density 2.0 gives 240 px.
        int width = (int) (120 * mActivity.getResources().getDisplayMetrics().density);
        // The last argument makes the popup focusable from the start. Its height follows the list
        // content.
        mPopupWindow = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 需要设置一下此参数，点击外边可消失
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
    }

    public void show(View v) {
        // Scrolls the list back to its first row each time, so a reopened popup never keeps an
        // earlier scroll position.
        lvServerType.setSelection(0);
        mPopupWindow.showAsDropDown(v, 0, 0);
        // 设置允许在外点击消失
        mPopupWindow.setFocusable(true);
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
        // Closes the popup after every tap, whether or not a listener is set.
        mPopupWindow.dismiss();
    }

    private class ServerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With a null list the count is 0, so getItem and getView are never asked for a row.
            return categorys == null ? 0 : categorys.size();
        }

        @Override
        public Object getItem(int position) {
            return categorys.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, so the id passed to onItemClick matches the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A null convertView means no row can be reused, so the row is inflated once and its
            // holder is attached as the view's tag. Reused rows take the holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.sm_layout_servertype_item, null);
                holder = new ViewHolder();
                holder.setTvGift((TextView) convertView.findViewById(R.id.tv_serverType));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.getTvGift().setText(categorys.get(position).getTitle());
            return convertView;
        }

    }

    /* 
     * 将每次需要findViewById的viewHolder缓存在view中，方便调用
     */
    private class ViewHolder {

        /**
         * Holds the row's text view so that it is looked up only once per inflated row.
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
