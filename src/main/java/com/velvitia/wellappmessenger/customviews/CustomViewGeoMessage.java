/*
 * Message view that inflates a layout holding an osmdroid MapView and keeps a reference to it.
 * messageProcessing is empty, so binding a message changes nothing in this view.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.WellMessage;

import org.osmdroid.views.MapView;

public class CustomViewGeoMessage extends BaseMessageLinearLayout
{

    private MapView mapView;

    public CustomViewGeoMessage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.customviewgeomessage, this, true);
        this.mapView = (MapView)findViewById(R.id.customview_map);
    }

    /**
     * This leaves the map untouched for every message and position.
     */
    @Override
    public void messageProcessing(WellMessage message, int position)
    {

    }
}
