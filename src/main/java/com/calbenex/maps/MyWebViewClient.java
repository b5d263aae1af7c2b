package com.calbenex.maps;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        String alarm = url;
        Service.Slogg("Override:"+alarm,1);


        if (    ( url.indexOf( "calbenex" ) <= -1 ) &&
                ( url.indexOf( "file:" ) <= -1 ) &&
                ( url.indexOf( "javascript:" ) <= -1 ) &&
                ( url.indexOf( "terranautic" ) <= -1  ) &&
                ( url.indexOf( "gis24" ) <= -1 ) &&
                ( url.indexOf( "t6y" ) <= -1 ) &&
                ( url.indexOf( "sailorsworld" ) <= -1 ) )
        {
            // Foreign page: open it in an external viewer
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            view.getContext().startActivity(intent);
        }
        else
        {
            String pUrl = "javascript:OverrideUrl(\""+jsStringLiteral(url)+"\");";

            if  ( url.indexOf( "javascript:") > -1 )  pUrl = url;
            if  ( url.indexOf( "asset" ) > -1 )  pUrl = url;
            if  ( url.indexOf( "Download" ) > -1 )  pUrl = url;
            if  ( url.indexOf( "status.htm" ) > -1 )  pUrl = url;
            if  ( url.indexOf( "/calbenex/" ) > -1 )  pUrl = url;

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
