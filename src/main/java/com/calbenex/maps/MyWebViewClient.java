/*
 * Decides where each link followed in the app's WebView goes: pages on hosts outside a fixed list
 * open in an external viewer, while own pages, file: and javascript: URLs stay in the WebView,
 * mostly handed to the page's OverrideUrl script function.
 */
package com.calbenex.maps;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Service.Slogg("Override:"+url,1);


        // the own sites are told by their host, not by words in path or query
        String host = String.valueOf( Uri.parse( url ).getHost() );
        // A URL without a host gives host "null", so it stays inside only through the file: or
        // javascript: test.
        if (    ( host.indexOf( "calbenex" ) <= -1 ) &&
                ( !url.startsWith( "file:" ) ) &&
                ( !url.startsWith( "javascript:" ) ) &&
                ( host.indexOf( "terranautic" ) <= -1  ) &&
                ( host.indexOf( "gis24" ) <= -1 ) &&
                ( host.indexOf( "t6y" ) <= -1 ) &&
                ( host.indexOf( "sailorsworld" ) <= -1 ) )
        {
            // Foreign page: open it in an external viewer
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            view.getContext().startActivity(intent);
        }
        else
        {
            // The escaped URL cannot end the double-quoted argument or the script around it.
            String pUrl = "javascript:OverrideUrl(\""+jsStringLiteral(url)+"\");";

            // URLs with these markers are loaded as they are, bypassing OverrideUrl; several
            // matches all set the same value.
            if  ( url.indexOf( "javascript:") > -1 )  pUrl = url;
            if  ( url.indexOf( "asset" ) > -1 )  pUrl = url;
            if  ( url.indexOf( "Download" ) > -1 )  pUrl = url;
            if  ( url.indexOf( "status.htm" ) > -1 )  pUrl = url;
            if  ( url.indexOf( "/calbenex/" ) > -1 )  pUrl = url;

            // An own URL containing "google" anywhere still opens externally.
            if  ( url.indexOf( "google" ) > -1 )
            {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);
                return true;
            }

            Service.Slogg("loadUrl:"+pUrl,1);
            view.loadUrl(pUrl);
        }

        // Returning true stops the WebView from loading the URL itself, since each branch above
        // has already handled it.
        return true;
    }

    private static String jsStringLiteral(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '%'
                    || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
