/*
 * Two-button selector for the heater type, airtronic or hydronic, built from the heater_view
 * layout. Clicking a button highlights it, dims the other, stores the choice in piked and reports
 * it to the registered HeaterPikerInterface. setPiker restores a saved choice on screen without
 * notifying the listener. setHydronicPiker goes through a click and so does notify. getHeaterType
 * returns the current choice, or "disable" until one is made.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HeaterPiker extends LinearLayout {
	public static final String AIRTRONIC = "airtronic";
	public static final String HYDRONIC = "hydronic";
	private static final String LOG_TAG = "EasyStartText+";
	
	View heaterView;
	TextView buttonAirtronic;
	TextView textAirtronic;
	TextView buttonHydronic;
	TextView textHydronic;
	/**
	 * Set through registerOnChangeHeaterStateListener. Both click handlers call it with no null
	 * check, so it must be registered before a button can be tapped.
	 */
	HeaterPikerInterface heaterPikerInterface;
	/**
	 * Holds AIRTRONIC, HYDRONIC or "disable" for no selection.
	 */
	private String piked;
	
	public void registerOnChangeHeaterStateListener(HeaterPikerInterface heaterPikerInterface) {
		this.heaterPikerInterface = heaterPikerInterface;
	}
	
	public interface HeaterPikerInterface {
		public void onChangeHeaterStateListener(String heaterType);		
	}	 
	
	public HeaterPiker(Context context) {
        super(context);
        initControl(context);
    }

    public HeaterPiker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    /**
     * Load component XML layout
     */
    private void initControl(Context context)
    {
    	// Inflating with this as root attaches the layout to this view, so the lookups below
    	// search its children.
    	heaterView = inflate(context, R.layout.heater_view, this);
    	
    	buttonAirtronic = (TextView) heaterView.findViewById(R.id.button_airtronic);
    	buttonHydronic = (TextView) heaterView.findViewById(R.id.button_hydronic);
    	textAirtronic = (TextView) heaterView.findViewById(R.id.text_airtronic);
    	textHydronic = (TextView) heaterView.findViewById(R.id.text_hydronic);
    	
    	// Both captions start in the inactive colour, and both buttons keep their layout
    	// backgrounds until a choice is made.
    	textAirtronic.setTextColor(getResources().getColor(R.color.pms_cg_11));
    	textHydronic.setTextColor(getResources().getColor(R.color.pms_cg_11));
    	    	
		buttonAirtronic.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic_piked);
				textAirtronic.setTextColor(Color.parseColor("#ffffff"));
				
				buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic);
				textHydronic.setTextColor(getResources().getColor(R.color.pms_cg_11));
				
				// The field is updated before the listener runs, so a listener that calls
				// getHeaterType sees the new value.
				piked = AIRTRONIC;
				
		    	heaterPikerInterface.onChangeHeaterStateListener(AIRTRONIC);
			}
		});
		
		buttonHydronic.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic);					
				textAirtronic.setTextColor(getResources().getColor(R.color.pms_cg_11));
				
				buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic_piked);
				textHydronic.setTextColor(Color.parseColor("#ffffff"));		
				
				piked = HYDRONIC;	
				
		    	heaterPikerInterface.onChangeHeaterStateListener(HYDRONIC);
		    	Log.d("HeaterPiker", "click");
			}
		});			
		// A new control reports "disable" until a button is clicked or setPiker is called.
		piked = "disable";
    }
    
    /**
     * Simulates a tap only when hydronic is not already chosen, so the listener fires on a change
     * but not on a repeat.
     */
    public void setHydronicPiker(){
    	if(HYDRONIC.equals(piked)){
    		return;
    	} else {
    		buttonHydronic.performClick(); 		
    	}
    }
    
    /**
     * Resets both buttons to the unselected look and piked to "disable", then applies heaterType.
     * A value other than the two constants leaves nothing selected. The listener is not called.
     * heaterType must not be null, since equals is called on it.
     */
    public void setPiker(String heaterType){
    	buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic);					
		buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic);
		textAirtronic.setTextColor(getResources().getColor(R.color.pms_cg_11));
		textHydronic.setTextColor(getResources().getColor(R.color.pms_cg_11));
		piked = "disable";
    	if(heaterType.equals(HYDRONIC)){
    		buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic);					
    		textAirtronic.setTextColor(getResources().getColor(R.color.pms_cg_11));
			
			buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic_piked);
			textHydronic.setTextColor(Color.parseColor("#ffffff"));		
			
			piked = HYDRONIC;	
    	} 
    	if(heaterType.equals(AIRTRONIC)){
    		buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic_piked);
			textAirtronic.setTextColor(Color.parseColor("#ffffff"));
			
			buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic);
			textHydronic.setTextColor(getResources().getColor(R.color.pms_cg_11));
			
			piked = AIRTRONIC;    		
    	}
    }
    
    public String getHeaterType(){
    	return piked;
    }
}
