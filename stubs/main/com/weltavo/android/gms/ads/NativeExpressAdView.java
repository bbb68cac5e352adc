// Stand-in for the ads SDK's NativeExpressAdView (renamed package com.weltavo.android.gms.ads),
// which no registry serves: a plain empty view in the lists that loads nothing; a load is
// answered "no fill".
package com.weltavo.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
