/*
 * Checks whether a given package is installed by scanning the package manager's list of installed
 * applications. Any exception while listing is logged, and the result then stays false.
 */
package org.fenvatro.android.succint;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.List;

import org.fenvatro.android.Objects.Keys;

public class FindSuccinct {
    
    
    public static boolean isInstalled(Context context){
    	boolean status=false;
        try{
            String packagename="org.servalproject.sam";
            
            List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
            // The loop goes on after a match, but status only ever changes from false to true.
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(packagename)){                                           
                	status=true;
                }
            }        
        }catch(Exception e) {
            Log.d(Keys.FENVATRO_LOG_TAG, "find succint exception " + e.getMessage());
        }
        return status;
    }
}
