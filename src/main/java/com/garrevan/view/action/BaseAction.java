/*
 * Base for declarative actions. Subclasses implement perform, receive their configuration as
 * string fields written by setAttribute through reflection, and expose a result through value.
 * getRealValue turns an attribute expression into a concrete string: it resolves @-keys to
 * localized text, fills bracketed placeholders from the data of the element named by the first
 * param, and then evaluates the result with the given scale and tail.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.Logger;
import com.garrevan.view.callback.DataHolder;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.util.ExpressionUtils;

import java.lang.reflect.Field;

/**
 * 抽象的Action类，用来管理执行命令时的动作，它的子类表示不同的命令动作，所有的动作都需要实现。
 *
 */
public abstract class BaseAction {
    private static final String TAG = BaseAction.class.getSimpleName();

    /** 此Action的名称 */
    protected String name;

    /** 此Action的值 */
    protected String value;

    /**
     * 执行命令动作
     *
     * @param container XmlViewContainer
     * @param context   上下文
     * @param params    其他参数
     *
     * @return true执行成功， false失败
     */
    public abstract boolean perform(XmlViewContainer container, Context context, Object... params);

    /**
     * 获得表达式表示的实际值。<br>
     * Example:<br>
     * expre = "@app_name"<br>
     * 获得的字符串为资源文件中app_name表示的值。
     *
     * @param expre 表达式
     *
     * @return 表达式表示的实际值
     */
    protected String getRealValue(XmlViewContainer container, String expre, String scale, String tail, Object... params) {
    	String r= expre;
    	// 资源文件中获取内容字符串
        if (expre != null && expre.startsWith("@")) {
            r= PropertiesLoader.getLocalizedString(container.getPageInfo(), expre);
        }
        
        DataHolder holder=null;
        // Placeholders are filled from the original expre, so when a matching element is found,
        // any localized text resolved above is replaced.
        if (expre.contains("[") && expre.contains("]")) {
        	if(params!=null&&params.length>0){
        		// params[0] must be a String element id; any other type throws ClassCastException
        		// here.
        		String dvid=(String) params[0];
        		holder = container.findElement(dvid);
        		if (holder != null) {
        			r=ExpressionUtils.replaceJsonPlaceholders(holder.getData(), expre);
        		}
        	}
		}
        
        // 计算表达式的值
        r=ExpressionUtils.evaluateExpression(container, r, Integer.parseInt(scale), tail);
        return r;
    }

    /**
     * 根据属性名通过反射设置字段值，先尝试父类的字段，再尝试当前类的字段。
     *
     * @param name  属性
     * @param value 值
     */
    public void setAttribute(String name, String value) {
        // Only the direct superclass and the runtime class are searched, and the superclass field
        // wins when both declare the name. A field declared further up the hierarchy is never
        // found. The value is always a String, so a non-String field fails the set and is only
        // logged.
        try {
            Field field = getClass().getSuperclass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value);
        } catch (NoSuchFieldException e) {
            try {
                Field field = getClass().getDeclaredField(name);
                field.setAccessible(true);
                field.set(this, value);
            } catch (Exception e1) {
                Logger.d(TAG, "Tag name=" + name + " value=" + value);
            }
        } catch (Exception e) {
            Logger.d(TAG, "Tag name=" + name + " value=" + value);
        }
    }

    /**
     * 获得Action的名字
     *
     * @return Action的名字
     */
    public String getName() {
        return name;
    }

    /**
     * 获得此Action的值
     *
     * @return Action的值
     */
    public String getValue() {
        return value;
    }

    /**
     * 清除动作
     */
    public void clear() {

    }

}
