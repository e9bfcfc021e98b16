/*
 * Holds one title advert entry (title, link, image name, priority, attached view) and looks
 * entries up by title.
 */
package jp.obdeTia;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

class TitleAd
{
	public String title="-1",link="-1",image="-1";
	int priority=0;
	
	View view = null;

	/**
	 * Null arguments keep the "-1" defaults, and a ".jpg" suffix is removed from the image name. A
	 * missing or non-numeric pow gives priority 0.
	 */
	public TitleAd(String id , String url , String imgName , String pow) {
		if (id != null) title = id;
		if (url != null) link = url;
		if (imgName != null) image = imgName;
		image = image.replace(".jpg","");
		
		try {
			priority = Integer.parseInt(pow);
		} catch (NumberFormatException nfe) {
			priority=0;
		}
	}
	
	/**
	 * Returns the first entry whose title matches exactly, or null; the list must not be null.
	 */
	static public TitleAd find(ArrayList<TitleAd> titleAdList,String title)
	{
		if(title ==null ) return null;
            
        Iterator<TitleAd> ite = titleAdList.iterator();
        while(ite.hasNext()){
            TitleAd adData = ite.next();
            DebugLog.logTagged("getTitleAdData",adData.title,adData.priority,adData.link);
            if(adData.title.equals(title))
            {
            	return adData;
            }
        }
        
		return null;
	}
}
