package src.filter.iwater;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Supply values to the recycler view.
 *
 */
public class MainActivityListAdapter extends RecyclerView.Adapter<MainActivityListAdapter.ViewHolder> {
    /**
     * Both lists are read by the same position, so rData must be at least as long as mData.
     */
    private List<String> mData,rData;

    /**
     * Joins the given lists into the name list and the rssi list.
     */
    public MainActivityListAdapter(List<String> mData,List<String> mDataFirst,List<String> mDataSecond,List<String> rData,List<String> rDataFirst,List<String> rDataSecond) {
        // The extra lists are appended to the caller's lists in place, and the adapter keeps those
        // same objects.
        mData.addAll(mDataFirst);
        mData.addAll(mDataSecond);
        this.mData=mData;
        rData.addAll(rDataFirst);
        rData.addAll(rDataSecond);
        this.rData=rData;
    }
    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public TextView mTextView,rssitext;
        private final ConstraintLayout background;

        public ViewHolder(View v) {
            super(v);
            Log.e("ed","ViewHolder ViewHolder ViewHolder");
            background = v.findViewById(R.id.item_top);
            mTextView = v.findViewById(R.id.tv_lb_rank);
            rssitext=v.findViewById(R.id.item);

            //set
            float textSize= CloudParameter.SetTextSize("text",
                    (int)(Commomparms.screen_width*0.03),(int)(Commomparms.screen_hight*0.03));
            // Computed once per holder, from the same 3% rule as the other screens.
            mTextView.setTextSize(textSize);
            rssitext.setTextSize(textSize);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTextView.setText(mData.get(position));
        // A minus sign is prefixed, so rData holds the magnitude: "67" shows as "-67".
        holder.rssitext.setText("-"+rData.get(position));
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from names only; a shorter rData throws IndexOutOfBoundsException on
        // bind.
        return mData.size();
    }
}
