/*
 * Turns a JSON response string into a typed callback by reading the type argument a subclass gives
 * HttpCallback. onSuccess(String) first resolves that class, which also sets isList as a side
 * effect, then takes one of three paths. Integer checks only the code and delivers 0; Custom
 * delivers a new instance holding the raw response; any other type is parsed by Gson as a Result
 * of that type or of a List of it. A zero code with data leads to the typed onSuccess, and
 * everything else goes to onFailed with the raw text.
 */
package com.ixritec.machtalk.http;

import com.google.gson.Gson;
import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.http.core.ICallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class HttpCallback<T> implements ICallback {

    private static final String TAG = "http";
    /**
     * Set by getRawType when the subclass's type argument is a List or ArrayList, so it is valid
     * only after analysisClassInfo has run.
     */
    private boolean isList = false;

    @Override
    public void onSuccess(String result) {
        Gson gson = new Gson();
        Class<T> clazz = analysisClassInfo(this);
        String className = clazz.getName();

        if (className.equals(Integer.class.getName())) {
            // Parsed as a raw Result, so data is ignored and only the code decides; success always
            // hands over 0.
            Result<Integer> rs = gson.fromJson(result, Result.class);
            if (rs.getCode() == 0) {
                onSuccess((T) Integer.valueOf(0));
            } else {
                onFailed(result);
            }
        } else if (className.equals(Custom.class.getName())) {
            Result<Custom> rs = gson.fromJson(result, Result.class);
            if (rs.getCode() == 0) {
                Custom c;
                try {
                    // Needs an accessible no-arg constructor on Custom; the whole response text,
                    // not just data, becomes the content.
                    c = (Custom) clazz.newInstance();
                    c.setContent(result);
                    onSuccess((T) c);
                } catch (InstantiationException e) {
                    onFailed(result);
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    onFailed(result);
                    e.printStackTrace();
                }
            } else {
                onFailed(result);
            }
        } else {
            Result<T> rs;
            if (isList) {
                rs = fromJsonArray(gson, result, clazz);
            } else {
                rs = fromJsonObject(gson, result, clazz);
            }
            // A zero code with null data still counts as failure.
            if (rs.getCode() == 0 && rs.getData() != null) {
                if (isList) {
                    onSuccess(rs.getData(), rs.getTotal());
                } else {
                    onSuccess(rs.getData());
                }
            } else {
                onFailed(result);
            }
        }
    }

    @Override
    public void onSuccess(FileDownload download) {

    }

    public void onProgress(int progress) {

    }

    public abstract void onSuccess(T result);

    /**
     * The default drops total and forwards to the single-argument onSuccess.
     */
    public void onSuccess(T result, int total) {
        onSuccess(result);
    }

    private Class<T> analysisClassInfo(Object object) {
        return getRawType(object.getClass().getGenericSuperclass());
    }

    /**
     * Example: for a subclass of HttpCallback<List<Foo>>, the first call sees HttpCallback and
     * recurses into List<Foo>. That call sets isList and returns Foo, which fromJsonArray then
     * wraps back into a List.
     */
    private Class<T> getRawType(Type type) {
        // A raw HttpCallback subclass has no type argument: its data is handed over untyped.
        if (!(type instanceof ParameterizedType)) return (Class<T>) Object.class;
        ParameterizedType parameterizedType = (ParameterizedType) type;
        Type rawType = parameterizedType.getRawType();
        String tempName;
        if (rawType instanceof Class) {
            tempName = ((Class) rawType).getName();
            if (tempName.equals(List.class.getName()) || tempName.equals(ArrayList.class.getName())) {
                isList = true;
            }
        }

        Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
        Object actualTypeArgument = actualTypeArguments[0];
        // 泛型参数本身带泛型时，继续取其原始类型
        if (actualTypeArgument instanceof ParameterizedType) {
            return getRawType((Type) actualTypeArgument);
        }
        return (Class<T>) actualTypeArguments[0];
    }

    /**
     * 将 json 字符串解析为 Result&lt;T&gt;
     *
     * @param json
     */
    public Result<T> fromJsonObject(Gson gson, String json, Class<T> rawType) {
        Type type = new ParameterizedTypeImpl(Result.class, new Type[]{rawType});
        return gson.fromJson(json, type);
    }

    /**
     * 将 json 字符串解析为 Result&lt;List&lt;T&gt;&gt;
     *
     * @param json
     */
    public Result<T> fromJsonArray(Gson gson, String json, Class<T> rawType) {
        ParameterizedTypeImpl type0 = new ParameterizedTypeImpl(List.class, new Type[]{rawType});
        Type type = new ParameterizedTypeImpl(Result.class, new Type[]{type0});
        return gson.fromJson(json, type);
    }

}
