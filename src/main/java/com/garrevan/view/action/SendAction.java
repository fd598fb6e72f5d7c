/*
 * Sends a configured command for the page's device through ViewGlobal.viewStore, or handles it
 * locally. A key setting routes to runWithThree. Otherwise cmd selects one path: an acts command,
 * a query, a local UI message, or a list of dvid/value pairs. An optional wait text shows a
 * loading dialog before dispatch. perform returns true once a command is dispatched and false when
 * configuration or device state blocks it.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.view.R;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.ExpressionUtils;
import com.garrevan.view.util.UiHelper;
import com.garrevan.view.util.ViewGlobal;

import org.json.JSONException;
import org.json.JSONObject;

public class SendAction extends BaseAction {
    private static final String TAG = SendAction.class.getSimpleName();

    private String wait = null;//如果不为空，则显示加载框
    protected String cmd = null;
    protected String dvid = null;
    /**
     * Decimal places passed to getRealValue and, parsed with Integer.parseInt, to expression
     * evaluation.
     */
    protected String decimal = "0";
    protected String round = "down";//四舍五入："down"、"up"
    private Condition condition = null;
    private String key = null;
    private String product = null;

    @Override
    public boolean perform(final XmlViewContainer container, final Context context, final Object... data) {
        CommonDialog dialog = null;

        // With no device bound to the page, nothing runs and false is returned.
        final BaseDevice device = container.getPageInfo();
        if (device != null) {
            // The key path runs before any cmd check and sends the inherited value unresolved.
            if (key != null) {
                final String _key = ExpressionUtils.replaceVariables(container, key);
                final String _product = ExpressionUtils.replaceVariables(container, product);
                if (ViewGlobal.viewStore != null) {
                    ViewGlobal.viewStore.runWithThree(device.getDeviceId(), _product, _key, value);
                }
                return true;
            }
            // 再次发送正常指令就将虚拟设备的pin值都清理
            if (null == dvid) {
                device.updatePinInfo(null, null, null);
            }
            if (TextUtils.isEmpty(cmd)) {
                Logger.w(TAG,"命令为空，无法执行send操作，请检查配置文件！");
            } else if (cmd.contains("acts") || "query".equals(cmd) || "localMsg".equals(cmd) || (!TextUtils.isEmpty(dvid) && !TextUtils.isEmpty(value))) {
                if (wait != null) {
                    // An "@" text is resolved to its localized string and saved back into wait, so
                    // later performs use the resolved text.
                    if (wait.startsWith("@")) {
                        wait = PropertiesLoader.getLocalizedString(container.getPageInfo(), wait);
                    }

                    dialog = EngineFactory.getEngine(context);
                    dialog.setTitle(wait);
                    dialog.show();
                    ViewGlobal.getInstance().setDialog(dialog.getDialog());
                }

                if (cmd.contains("acts")) {
                    if (ViewGlobal.viewStore != null) {
                        // An exact "acts" sends the resolved value with dvid through stopWith. A
                        // longer command containing "acts" evaluates value as an expression and
                        // sends it through runWithOne.
                        if (cmd.equals("acts")) {//直接发送acts命令
                            if (!TextUtils.isEmpty(value)) {
                                String realValue = getRealValue(container, value, decimal, round, data);
                                ViewGlobal.viewStore.stopWith(device.getDeviceId(), realValue, dvid);
                            }
                        } else {//通过表达式发送acts命令
                            String _value = ExpressionUtils.evaluateExpression(container, value, Integer.parseInt(decimal), round);
                            ViewGlobal.viewStore.runWithOne(device.getDeviceId(), _value);
                        }
                    }
                } else if (cmd.equals("query")) {
                    if (ViewGlobal.viewStore != null) {
                        ViewGlobal.viewStore.cancel(device.getDeviceId());
                    }
                } else if (cmd.equals("localMsg")) {
                    // Pending devices refuse local UI messages with a toast.
                    if (device.isPending()) {
                        UiHelper.showToastResId(R.string.virtual_device_no_opera);
                        return false;
                    }
                    if (!TextUtils.isEmpty(value)) {
                        // value selects which message id is posted with the device id; any other
                        // value posts nothing.
                        if ("matchDeviceType".equals(value)) {
                            HandlerRegistry.sendMsg(2062, device.getDeviceId());
                        } else if ("editDeviceName".equals(value)) {
                            HandlerRegistry.sendMsg(2083, device.getDeviceId());
                        }
                    }
                } else {
                    final String[] dvids = dvid.split(",");
                    final String[] values = value.split(",");
                    // Lists must have matching lengths, for example dvid "1,2" with value "a,b".
                    // On a mismatch, any dialog is dismissed and nothing is sent.
                    if (dvids.length != values.length) {
                        Logger.w("PostMessage", "配置错误：要发送的dvid个数与value个数不一致");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        return false;
                    }

                    // Each value is evaluated on its own and the results are joined with commas;
                    // the last character is then removed to drop the trailing comma.
                    final StringBuilder _value = new StringBuilder();
                    for (int i = 0; i < values.length; i++) {
                        _value.append(ExpressionUtils.evaluateExpression(container, values[i], Integer.parseInt(decimal), round)).append(",");
                    }
                    _value.deleteCharAt(_value.length() - 1);

                    if (!device.isPending()) {
                        if (ViewGlobal.viewStore != null) {
                            ViewGlobal.viewStore.runWithTwo(device.getDeviceId(), dvid, _value.toString());
                        }
                    } else {
                        // For a pending device, the update is applied locally as a simulated
                        // message, with the whole dvid string as a single attribute key, instead
                        // of being sent.
                        String localMsg = "{\"as\":{\"" + dvid + "\":\"" + _value.toString() + "\"},\"from\":\"" + device.getDeviceId() + "\"}";
                        device.putAttribute(dvid, _value.toString());
                        try {
                            ViewManager.updateDeviceValues(device, new JSONObject(localMsg));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            } else {
                Logger.w(TAG, "Dvid or value is empty, msg will not be send");
            }
        }
        return false;
    }

    public void setCondition(final Condition condition) {
        this.condition = condition;
    }
}
