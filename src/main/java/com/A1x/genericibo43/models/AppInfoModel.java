/*
 * Holds the panel's playlists as UrlModel entries, each pairing a display name with a playlist
 * URL. Callers such as AccountStore.parseAppInfo fill the list, and toString returns the name so
 * list rows show it.
 */
package com.A1x.genericibo43.models;

import java.util.ArrayList;
import java.util.List;

public class AppInfoModel {
    /**
     * The list reference is final, but getResult hands out this same list, so callers add to it
     * directly.
     */
    private final List<UrlModel> result = new ArrayList<>();

    public List<UrlModel> getResult(){
        return result;
    }

    public static class UrlModel {
        private final String name;
        private String url;

        public UrlModel(String name, String url){
            this.name = name;
            this.url = url;
        }

        public String getName(){
            return name;
        }

        public String getUrl(){
            return url;
        }

        /**
         * Only the URL can change after construction; the name is final.
         */
        public void setUrl(String url){
            this.url = url;
        }

        @Override
        public String toString(){
            return name;
        }
    }
}
