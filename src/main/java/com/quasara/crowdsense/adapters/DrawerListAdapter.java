package com.quasara.crowdsense.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cat.gencat.mobi.coberturamobil.R;

import com.quasara.crowdsense.objects.DrawerItem;

import java.util.List;

/**
 * Each row shows a DrawerItem's icon and name; exactly one position at a time is drawn as
 * selected.
 */
public class DrawerListAdapter extends ArrayAdapter<DrawerItem>{
	
	/**
	 * Starts at 0, so the first row is highlighted until setSelectedItem is called.
	 */
	private int mSelectedPosition = 0;

    public DrawerListAdapter(Context context, List<DrawerItem> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for row
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_list_item, null);
        }
        // Lookup view for data population
        ImageView icon = (ImageView) convertView.findViewById(android.support.design.R.id.icon);
        TextView name = (TextView) convertView.findViewById(R.id.name);

        // Get the data item for this position
        DrawerItem item = getItem(position);
        
        // Both branches must set background and selected state, because recycled rows keep
        // whatever the previous position left on them.
        if(mSelectedPosition == position){
        	convertView.setBackgroundColor(getContext().getResources().getColor(R.color.gris_claro_custom));
        	icon.setSelected(true);
            name.setSelected(true);
        }else{
        	convertView.setBackgroundColor(getContext().getResources().getColor(R.color.blanco));
        	icon.setSelected(false);
            name.setSelected(false);
        }
        
        // Populate the data into the template view using the data object
        icon.setImageResource( item.getIconId());
        name.setText(item.getName());
        // Return the completed view to render on screen
        return convertView;
    }
    
    /**
     * Triggers a redraw of all rows so the old highlight is cleared; no range check, so a position
     * outside the list leaves no row highlighted.
     */
    public void setSelectedItem(int position){
    	mSelectedPosition = position;
    	notifyDataSetChanged();
    }
}
