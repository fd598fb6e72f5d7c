/*
 * EditText that sends every setText through TypefaceLoader.process and lets the font be changed at
 * runtime. The loader is created from the context and XML attributes in the only constructor.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.EditText;

import com.garrevan.view.util.font.FontSupport;
import com.garrevan.view.util.font.TypefaceLoader;

public class MyEditText extends EditText implements FontSupport {

    private TypefaceLoader typefaceLoader;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        typefaceLoader = TypefaceLoader.attach(this, context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Any call that reaches here during super(...) passes a null loader, since the field is
        // assigned only afterwards.
        Pair<CharSequence, BufferType> pair = TypefaceLoader.process(typefaceLoader, text, type);
        super.setText(pair.first, pair.second);
    }

    public void setFont(String pathName) {
        typefaceLoader.setFont(pathName);
    }

    public void setFont(@StringRes int resId) {
        // The resource id resolves to a string, which is then used as the font path name.
        typefaceLoader.setFont(getResources().getString(resId));
    }
}
