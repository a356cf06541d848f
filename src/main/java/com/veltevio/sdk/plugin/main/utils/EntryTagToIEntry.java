/*
 * Looks up plugin entry objects by string tag. changeTagToEntry fills a caller-supplied table from
 * the tag list a dex declares, casting the object to the interface that each tag names.
 * getEntryByTag searches the dexes loaded by the plugin manager, in list order, for an entry
 * stored under a tag. isEntryReady reduces that search to a yes-or-no answer.
 */
package com.veltevio.sdk.plugin.main.utils;

import com.veltevio.sdk.plugin.inter.share.IBuyEntry;
import com.veltevio.sdk.plugin.inter.share.IEntry;
import com.veltevio.sdk.plugin.inter.share.IExitEntry;
import com.veltevio.sdk.plugin.inter.share.IFloatEntry;
import com.veltevio.sdk.plugin.inter.share.IGetAccountNameEntry;
import com.veltevio.sdk.plugin.inter.share.IGetLoginTokenEntry;
import com.veltevio.sdk.plugin.inter.share.IGetLoginUinEntry;
import com.veltevio.sdk.plugin.inter.share.IGetVersionEntry;
import com.veltevio.sdk.plugin.inter.share.IInitEntry;
import com.veltevio.sdk.plugin.inter.share.IIsLoginEntry;
import com.veltevio.sdk.plugin.inter.share.ILoginEntry;
import com.veltevio.sdk.plugin.inter.share.ILogoutEntry;
import com.veltevio.sdk.plugin.inter.share.ISetLogOpenEntry;
import com.veltevio.sdk.plugin.main.GPSDKDex;
import com.veltevio.sdk.plugin.main.GPSDKPluginManager;
import com.veltevio.sdk.plugin.model.GPSDKDexInfo;

import java.util.ArrayList;
import java.util.Hashtable;

public class EntryTagToIEntry
{
    // Registers the entry object under every tag the dex declares
    public static void changeTagToEntry(Hashtable<String, IEntry> tables, IEntry obj, GPSDKDexInfo dex)
    {
        // Tags outside the twelve known names are skipped silently. A tag listed twice just stores
        // the same object again.
        for (int i = 0; i < dex.getEntrys().size(); i++)
        {
            String tag = dex.getEntrys().get(i);

            // Each cast throws ClassCastException if obj does not implement the interface the tag
            // names. That stops the loop, leaving entries already put for earlier tags in the
            // table. A null obj makes Hashtable.put throw NullPointerException.
            if (tag.equals("BUY_ENTRY"))
            {
                tables.put("BUY_ENTRY", (IBuyEntry) obj);
            }
            else if (tag.equals("EXIT_ENTRY"))
            {
                tables.put("EXIT_ENTRY", (IExitEntry) obj);
            }
            else if (tag.equals("GET_ACCOUNT_NAME_ENTRY"))
            {
                tables.put("GET_ACCOUNT_NAME_ENTRY", (IGetAccountNameEntry) obj);
            }
            else if (tag.equals("GET_LOGIN_TOKEN_ENTRY"))
            {
                tables.put("GET_LOGIN_TOKEN_ENTRY", (IGetLoginTokenEntry) obj);
            }
            else if (tag.equals("GET_LOGIN_UIN_ENTRY"))
            {
                tables.put("GET_LOGIN_UIN_ENTRY", (IGetLoginUinEntry) obj);
            }
            else if (tag.equals("GET_VERSION_ENTRY"))
            {
                tables.put("GET_VERSION_ENTRY", (IGetVersionEntry) obj);
            }
            else if (tag.equals("INIT_ENTRY"))
            {
                tables.put("INIT_ENTRY", (IInitEntry) obj);
            }
            else if (tag.equals("IS_LOGIN_ENTRY"))
            {
                tables.put("IS_LOGIN_ENTRY", (IIsLoginEntry) obj);
            }
            else if (tag.equals("LOGIN_ENTRY"))
            {
                tables.put("LOGIN_ENTRY", (ILoginEntry) obj);
            }
            else if (tag.equals("LOGOUT_ENTRY"))
            {
                tables.put("LOGOUT_ENTRY", (ILogoutEntry) obj);
            }
            else if (tag.equals("SET_LOG_OPEN_ENTRY"))
            {
                tables.put("SET_LOG_OPEN_ENTRY", (ISetLogOpenEntry) obj);
            }
            else if (tag.equals("FLOAT_ENTRY"))
            {
                tables.put("FLOAT_ENTRY", (IFloatEntry) obj);
            }
        }

    }

    public static IEntry getEntryByTag(String tag)
    {
        // Relies on the plugin manager having a plugin with its dexes loaded. Otherwise the
        // chained calls fail before the search starts.
        ArrayList<GPSDKDex> dexs = GPSDKPluginManager.getInstance().getGPSDKPlugin().getGPSDKDexs();
        // Stays null when the list is empty or no dex holds the tag.
        IEntry t = null;
        for (int i = 0; i < dexs.size(); i++)
        {
            GPSDKDex gpsdk = dexs.get(i);
            // The first dex in list order wins. If dexes 0 and 2 both hold LOGIN_ENTRY, dex 0's
            // entry is returned and dex 2 is never checked.
            if (gpsdk.getEntrys().containsKey(tag))
            {
                t = gpsdk.getEntrys().get(tag);
                break;
            }
        }
        return t;
    }

    public static boolean isEntryReady(String tag)
    {
        // True as soon as any loaded dex holds a non-null entry under the tag.
        return null != getEntryByTag(tag);
    }
}
