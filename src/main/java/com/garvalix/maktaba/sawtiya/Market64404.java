/*
 * Launches the store listing named by the Market64404_sublink resource, building an Amazon, custom
 * or Play link by asking MarketLinks which store applies; each branch passes openMarketLink a
 * store URI and a web fallback.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.Context;
import android.widget.Toast;

public class Market64404 {
    public void runIntent( Context ctx ) {

        final String sublink = ctx.getApplicationContext().getResources().getString(R.string.Market64404_sublink);

        if (MarketLinks.isAmazon())
        {
            // Amazon Store

            final String market_package = MarketLinks.extractPackageName(sublink);

            // When extractPackageName returns an empty string, a short toast replaces the launch.
            if (market_package.length() > 0) {
                MarketLinks.openMarketLink(ctx,
                        "amzn://apps/" + market_package,
                        "http://www.amazon.com/gp/mas/dl/" + market_package);
            }
            else
                Toast.makeText( ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (MarketLinks.usesCustomMarketLink())
        {
            // The resolved link serves as both the market URI and the fallback URL
            final String marketLink = MarketLinks.resolveMarketLink(ctx, sublink);

            // Unlike the Amazon branch, a missing resolved link ends quietly.
            if (marketLink != null && !marketLink.equals("")) {
                MarketLinks.openMarketLink(ctx,
                        marketLink,
                        marketLink);

            }
        }
        else  {
                // Sublinks starting "details?" or "developer?" sit under "/store/apps/"; any
                // other, such as "search?q=x", goes directly under "/store/".
                MarketLinks.openMarketLink(ctx,
                        "market://" + sublink,
                        sublink.startsWith("details?") || sublink.startsWith("developer?")
                        ? "http://play.google.com/store/apps/" + sublink
                        : "http://play.google.com/store/" + sublink);
        }

    }
}
