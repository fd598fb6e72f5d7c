/*
 * Evaluates text expressions and conditions from view configuration against the current page.
 * evaluateCondition fills JSON placeholders, splits the text at logical connectors and hands each
 * comparison to checkComparison. checkComparison splits a comparison at an operator and evaluates
 * both sides with evaluateExpression. evaluateExpression reduces the innermost bracket pair
 * through evaluateBrackets until none is left, then calls calculateTokens, which splits at
 * space-surrounded operators, resolves each operand with replaceVariables and folds the operands
 * left to right through calculate and formatNumber. replaceVariables draws values from localized
 * properties, device data, dvids, views, actions, ViewGlobal variables, the logged-in user and the
 * clock.
 */
package com.garrevan.view.util;

import android.annotation.SuppressLint;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.callback.DataHolder;
import com.garrevan.view.container.ConfigLoader;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.Config;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.exception.CalcException;
import com.garrevan.view.exception.CloudWindowException;
import com.garrevan.view.exception.ExpressionException;
import com.garrevan.view.widget.BaseView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressionUtils {
    private static final String TAG = ExpressionUtils.class.getSimpleName();

    /**
     * 按列表顺序查找表达式中包含的第一个比较符
     */
    public static String findFirstOperator(String expression){
        // Returns the first entry of ops, in array order, that occurs anywhere in expression, or
        // null when none does. checkComparison splits at that operator's first position, so the
        // array order decides which operator wins when several appear.
        String[] ops = new String[]{"", "", "", "", "", "", ""};

        String operator = null;
        for (String op : ops) {
            if (expression.contains(op)) {
                return op;
            }
        }

        return operator;
    }

    /**
     * 计算字符串中第一个操作符位置
     * @param expression
     * @return
     */
    public static int indexOfOperator(String expression){
        // An operator counts only with a space on each side, so "1+2" is not split while "1 + 2"
        // is. The result is the index of the leading space, which calculateTokens relies on, and
        // the smallest index over all operators wins, e.g. "1 * 2 + 3" gives 1.
        String[] ops = new String[]{" + ", " - ", " * ", " / ", " % ", " ] ", " [ ", " ~ ", " | ", " ^ ", " ! "};

        int min = Integer.MAX_VALUE;
        for (String op : ops) {
            if (expression.contains(op) && expression.indexOf(op) < min) {
                min = expression.indexOf(op);
            }
        }

        return min == Integer.MAX_VALUE ? -1 : min;
    }

    /**
     * 四则运算、位移运算
     * @param o1
     * @param operator
     * @param o2
     * @param precision
     * 小数点位数
     * @param round
     * @return
     * @throws CalcException
     */
    private static String calculate(double o1, String operator, double o2, int precision, String round) throws CalcException {
        String result;
        // "+", "-", "*", "/" and "%" are rounded by formatNumber. "]", "[", "~", "|", "^" and "!"
        // truncate the operands to int and do right shift, left shift, and, or, xor and bitwise
        // not, giving an integer string with no rounding; division by zero and an unknown operator
        // both raise CalcException.
        if (operator.equals("+")) {
            result = formatNumber(o1 + o2, precision, round);
        } else if (operator.equals("-")) {
            result = formatNumber(o1 - o2, precision, round);
        } else if (operator.equals("*")) {
            result = formatNumber(o1 * o2, precision, round);
        } else if (operator.equals("/")) {
            if (o2 != 0) {
                result = formatNumber(o1 / o2, precision, round);
            } else {
                throw new CalcException(o1 + "/" + o2);
            }
        } else if (operator.equals("%")) {
            result = formatNumber(o1 % o2, precision, round);
        } else if (operator.equals("]")) {
            result = String.valueOf(((int)o1) >> ((int)o2));
        } else if (operator.equals("[")) {
            result = String.valueOf(((int)o1) << ((int)o2));
        } else if (operator.equals("~")) {
            result = String.valueOf(((int)o1) & ((int)o2));
        } else if (operator.equals("|")) {
            result = String.valueOf(((int)o1) | ((int)o2));
        } else if (operator.equals("^")) {
            result = String.valueOf(((int)o1) ^ ((int)o2));
        } else if (operator.equals("!")) {
            // "!" is unary and uses only the right operand, so "0 ! 5" yields ~5, which is -6.
            result = String.valueOf(~((int)o2));
        } else {
            throw new CalcException(o1 + "/" + o2);
        }
        return result;
    }

    /**
     * 按舍入方式格式化数字
     * @param number
     * 需要格式化的数字
     * @param precision
     * 小数点位数
     * @param round
     * round：四舍五入
     * down：完全舍去数字
     * @return
     */
    private static String formatNumber(double number, int precision, String round){
        // new BigDecimal(double) keeps the exact binary value before the scale is applied, e.g. 7
        // / 2 = 3.5 at precision 0 gives 3 with "down" and 4 with "round"; a null round acts as
        // "down".
        BigDecimal bd = new BigDecimal(number);
        double result = 0;
        if (round == null) {
            round = "down";
        }
        // A round value matching none of the branches leaves result at 0.
        if (round.equals("round")) {
            result = bd.setScale(precision, BigDecimal.ROUND_HALF_UP).doubleValue();
        } else if (round.equals("down")) {
            result = bd.setScale(precision, BigDecimal.ROUND_DOWN).doubleValue();
        } else if (round.equals("")) {
            result = bd.setScale(precision, BigDecimal.ROUND_UP).doubleValue();
        }
        // At precision 0 the value is cast to int so no ".0" appears; otherwise Double.toString is
        // used, which can show fewer digits than the precision, e.g. 2.50 prints as 2.5.
        if (precision == 0) {
            return String.valueOf((int)result);
        } else {
            return String.valueOf(result);
        }
    }

    /**
     * 对比字符串和数字
     * @param value1
     * @param operator
     * @param value2
     * @return
     * @throws ExpressionException
     */
    public static boolean compare(String value1, String operator, String value2) throws ExpressionException {
        boolean result = true;

        // This branch tests case-insensitive text equality and falls back to numeric equality, so
        // "1.0" against "1" is true because both parse to 1.0; non-numeric strings that differ
        // give false.
        if (operator.equals("")) {
            result = value1.equalsIgnoreCase(value2);
            // 处理数字相等的情况
            if (!result) {
                if (CommonUtils.isDecimal(value1) && CommonUtils.isDecimal(value2)) {
                    try {
                        if (Double.parseDouble(value1) == Double.parseDouble(value2)) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } catch (Exception e) {
                        result = false;
                    }
                } else {
                    Logger.d(TAG, "不是数字串，不能进行比较");
                    result = false;
                }
            }
        } else if (operator.equals("")) {
            // The next two branches test whether value2 occurs in value1 and case-insensitive
            // inequality; neither needs numbers.
            result = value1.contains(value2);
        } else if (operator.equals("")) {
            result = !value1.equalsIgnoreCase(value2);
        } else {
            try {
                // Ordered comparisons run only when both strings pass CommonUtils.isDecimal,
                // otherwise the result is false; a parse failure becomes ExpressionException.
                if (CommonUtils.isDecimal(value1) && CommonUtils.isDecimal(value2)) {
                    if (operator.equals("")) {
                        result = Double.parseDouble(value1) < Double.parseDouble(value2);
                    } else if (operator.equals("")) {
                        result = Double.parseDouble(value1) > Double.parseDouble(value2);
                    } else if (operator.equals("")) {
                        result = Double.parseDouble(value1) <= Double.parseDouble(value2);
                    } else if (operator.equals("")) {
                        result = Double.parseDouble(value1) >= Double.parseDouble(value2);
                    } else {
                        result = false;
                    }
                } else {
                    Logger.d(TAG, "不是数字串，不能进行比较");
                    result = false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                throw new ExpressionException();
            }
        }

        return result;
    }

    /**
     * 查找字符串中的@符号，根据属性文件替换为属性值，再替换大括号中的变量
     * @字符开始查找直到{，如@ModeTimeStr11{1}*5
     * @param container
     * @param temp
     * @return
     */
    public static String replaceVariables(XmlViewContainer container, String temp) {
        if (temp == null || container == null) {
            return null;
        }

        // Phase one: a key runs from "@" to the next "{" or to the end, e.g. in
        // "@ModeTimeStr11{1}*5" it is "@ModeTimeStr11". Every occurrence of the key is replaced
        // and the search restarts at the beginning. The first key with no value ends this phase
        // and leaves that and any later "@" text unchanged.
        if (temp.contains("@")) {
            int start = temp.indexOf("@");
            while (start != -1) {
                String key = null;
                String value = null;
                // 只找到@位置，还没有找到中间的内容
                int end = temp.indexOf("{", start);
                if (end != -1) {
                    key = temp.substring(start, end);
                    value = PropertiesLoader.getLocalizedString(container.getPageInfo(), key);
                    if (value == null) {
                        break;
                    }
                } else {
                    key = temp.substring(start);
                    value = PropertiesLoader.getLocalizedString(container.getPageInfo(), key);
                    if (value == null) {
                        break;
                    }
                }
                temp = temp.replace(key, value);

                start = temp.indexOf("@");
            }
        }

        // Phase two: the pattern matches a brace pair with no braces inside. The matcher stays
        // bound to the string it was created on, so reassigning temp does not change which matches
        // are found, and each replace changes every occurrence of the placeholder.
        Pattern p = Pattern.compile("\\{[^{}]*\\}");
        Matcher m = p.matcher(temp);
        while (m.find()) {
            String value = null;
            String attrName = m.group();
            String option = attrName.substring(1, attrName.length() - 1);
            // "{$id}" becomes the device's permission value for id; without a device the
            // placeholder stays.
            if (option.startsWith("$")) {
                String permissionId = option.substring(1);
                BaseDevice device = container.getPageInfo();
                if (device != null) {
                    temp = temp.replace(attrName, String.valueOf(device.getPermission(permissionId)));
                }
            } else if (Character.isDigit(option.charAt(0))) {
                DvidInfo dvidInfo = UiHelper.findDvidInfo(container, option);
                if (dvidInfo == null) {
                    Logger.d(TAG, "Dvid " + option + "");
                    break;
                }
                if (dvidInfo.getValue() == null) {
                    Logger.d(TAG, "Dvid " + option + "");
                    temp = temp.replace(attrName, "null");
                    break;
                }
                temp = temp.replace(attrName, dvidInfo.getValue());
            } else if (option.startsWith("_") && option.endsWith("_")) {
                if (option.equals("_DID_")) {
                    temp = temp.replace(attrName, container.getPageInfo().getDeviceId());
                } else if (option.equals("")) {
                    temp = temp.replace(attrName, container.getPageInfo().getModelId());
                } else if ("_RANDOM_".equals(option)) {
                    // An integer from 0 to 999.
                    temp = temp.replace(attrName, String.valueOf((int) (Math.random() * 1000)));
                } else if ("_DNAME_".equals(option)) {
                    BaseDevice deviceName = container.getPageInfo();
                    if (deviceName != null) {
                        temp = temp.replace(attrName, deviceName.getName());
                    }
                } else if (option.equals("_UID_")) {
                    String uid = AppGlobals.loginUser.getUid();
                    if (uid == null) {
                        uid = "";
                    }
                    temp = temp.replace(attrName, uid);
                } else if (option.equals("_ULNAME_")) {
                    String name = AppGlobals.loginUser.getLoginName();
                    if (name == null) {
                        name = "";
                    }
                    temp = temp.replace(attrName, name);
                } else if ("_MILLIS_".equals(option)) {
                    temp = temp.replace(attrName, String.valueOf(System.currentTimeMillis()));
                } else if ("_TMILLIS_".equals(option)) {
                    // Zeroing the clock fields of the current local time gives local midnight, so
                    // the result is milliseconds elapsed today.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    temp = temp.replace(attrName, String.valueOf(System.currentTimeMillis() - cal.getTimeInMillis()));
                } else {
                    temp = temp.replace(attrName, formatDateTemplate(option));
                }
            } else {
                // Other names are tried in order: a view's value, then an action's value, then a
                // ViewGlobal variable for this device, read from the persistent map when the
                // container is not the main one. An unknown variable or a view with null value
                // stops replacement; without page info the placeholder stays.
                BaseView view = container.findView(option);
                if (view == null) {
                    //当按钮作为变量时的处理
                    BaseAction btnView = container.findAction(option);
                    if (btnView == null) {
                        if (container.getPageInfo() != null) {
                            value = ViewGlobal.getInstance()
                                    .getVariable(option, container.getPageInfo().getDeviceId(), !container.isMain());
                            if (value == null) {
                                Logger.d(TAG, "没有找到名称为" + option + "");
                                break;
                            } else {
                                temp = temp.replace(attrName, value);
                            }
                        }
                    } else {
                        temp = temp.replace(attrName, btnView.getValue());
                    }
                } else if (view.getValue() == null) {
                    Logger.d(TAG, "" + option + "的视图，但是值为空.");
                    break;
                } else {
                    temp = temp.replace(attrName, view.getValue());
                }
            }
        }

        return temp;
    }

    /**
     * 替换函数中的字符串
     *
     * @param container
     * @param temp
     * @return
     */
    public static String replaceDvids(XmlViewContainer container, String temp) {
        if (temp == null) {
            return null;
        }
        // Each match loses its first and last character to form the key. Digit-leading keys are
        // read from the Config for the page's model; other keys are only logged and left in place.
        // A missing config, dvid or dvid value stops the loop.
        Pattern p = Pattern.compile("");
        Matcher m = p.matcher(temp);
        while (m.find()) {
            String item = m.group();
            String key = item.substring(1, item.length() - 1);

            if (Character.isDigit(key.charAt(0))) {
                Config config = ConfigLoader.getConfig(container.getPageInfo().getModelId());
                if (config == null) {
                    Logger.d(TAG, "");
                    break;
                }
                DvidInfo dvidInfo = config.getDvid(key);
                if (dvidInfo == null) {
                    Logger.d(TAG, "Dvid " + key + "");
                    break;
                }
                if (dvidInfo.getValue() == null) {
                    Logger.d(TAG, "Dvid " + key + "");
                    break;
                }
                temp = temp.replace(item, dvidInfo.getValue());
            } else {
                Logger.d(TAG, "Config中没有改Dvid配置" + key);
            }
        }

        return temp;
    }

    /**
     * 计算其中一个括号的内容
     * @param container
     * @param expression
     * @param scale
     * 小数位数
     * @param round
     * 四舍五入
     * @return
     * @throws IndexOutOfBoundsException
     * @throws CloudWindowException
     */
    private static String evaluateBrackets(XmlViewContainer container, String expression, int scale, String round)
            throws IndexOutOfBoundsException, CloudWindowException
    {
        String result = null;

        // start is the last "(" before the first ")", so the pair encloses no other bracket, e.g.
        // "(1 + (2 * 3)) - 4" computes "2 * 3" and returns "(1 + 6) - 4". With no ")" or no "("
        // before it the result is null, which ends the loop in evaluateExpression.
        int start = expression.lastIndexOf("(", expression.indexOf(")"));
        int end = expression.indexOf(")");
        if (start != -1 && end != -1) {
            String temp = expression.substring(start + 1, end);
            result = calculateTokens(container, temp, scale, round);

            // 把计算结果替换括号的内容
            String preString = expression.substring(0, start);
            String endString = expression.substring(end + 1);
            result = preString + result + endString;
        }

        return result;
    }

    /**
     * 计算表达式
     * @param container
     * @param expression
     * @param scale
     * 小数位数
     * @param round
     * 四舍五入
     * @return
     */
    public static String evaluateExpression(XmlViewContainer container, String expression, int scale, String round) {
        if (expression == null) {
            return null;
        }

        String result = null;

        // temp keeps the last text that still had brackets, so once the loop ends with null it
        // holds the bracket-free form, e.g. "(2 + 3) * 4" becomes "5 * 4" and then "20".
        String temp = expression;
        try {
            // 计算括号里的内容，如果有括号，就一直循环到全部是数字和字符串为止
            result = evaluateBrackets(container, expression, scale, round);
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            Logger.d(TAG, "解析表达式出错：" + expression);
        } catch (CloudWindowException e) {
            Logger.d(TAG, e.getMessage());
        }
        // A bad bracket reduction returns the text reduced so far rather than a value, while a
        // failure in the final calculation returns null.
        while (result != null) {
            temp = result;
            try{
                result = evaluateBrackets(container, result, scale, round);
            } catch (java.lang.StringIndexOutOfBoundsException e) {
                Logger.d(TAG, "解析表达式出错：" + temp);
                return temp;
            } catch (CloudWindowException e) {
                Logger.d(TAG, e.getMessage());
                return temp;
            }
        }
        if (result == null) {
            result = temp;
        }

        try {
            result = calculateTokens(container, result, scale, round);
        } catch (CloudWindowException e) {
            Logger.d(TAG, e.getMessage());
            return null;
        }

        return result;
    }

    /**
     * 按照精度计算各个单位
     * @param container
     * @param expression
     * @param precision
     * 小数点位数
     * @param round
     * round：四舍五入
     * down：直接舍入小数部分
     * @return
     */
    private static String calculateTokens(XmlViewContainer container, String expression, int precision, String round) throws CloudWindowException {
        // 找出数学运算符
        if (expression.startsWith("@")) {
            // An expression starting with "@" is taken as one property key and returned unchanged
            // when it has no value.
            String result = PropertiesLoader.getLocalizedString(container.getPageInfo(), expression);
            return result != null ? result : expression;
        } else {
            // pos is the leading space of " op ", so pos + 1 is the operator and pos + 3 starts
            // the next operand, e.g. "3 + 4 * 2" gives tokens 3, +, 4, *, 2.
            List<String> tokens = new ArrayList<String>();
            int pos;
            while ((pos = indexOfOperator(expression)) != -1) {
                tokens.add(expression.substring(0, pos));
                tokens.add(expression.substring(pos + 1, pos + 2));
                expression = expression.substring(pos + 3);
            }
            tokens.add(expression);

            // 计算各个运算符
            String current = replaceVariables(container, tokens.get(0));
            int i = 1;
            while (i < tokens.size()) {
                String operator = tokens.get(i);
                String operandStr = tokens.get(i + 1);
                operandStr = replaceVariables(container, operandStr);
                try {
                    double operand1 = 0;
                    // "0x" operands are read as base-16 longs, e.g. "0x1F" is 31. Non-decimal
                    // operands count as 0 and are only logged; for "!" the left side is not logged
                    // because it is ignored.
                    if (current.startsWith("0x")) {
                        operand1 = Long.parseLong(current.substring(2), 16);
                    } else {
                        if (CommonUtils.isDecimal(current.trim())) {
                            operand1 = Double.parseDouble(current);
                        } else {
                            if (!"!".equals(operator)) {
                                Logger.d(TAG, "变量无法解析：" + current);
                            }
                        }
                    }

                    double operand2 = 0;
                    if (operandStr.startsWith("0x")) {
                        operand2 = Long.parseLong(operandStr.substring(2), 16);
                    } else {
                        if (CommonUtils.isDecimal(operandStr.trim())) {
                            operand2 = Double.parseDouble(operandStr);
                        } else {
                            Logger.d(TAG, "变量无法解析：" + operandStr);
                        }
                    }
                    current = calculate(operand1, operator, operand2, precision, round);
                    i += 2;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    throw new ExpressionException();
                }
            }

            return current;
        }
    }

    /**
     * 判断单个比较表达式是否成立
     * @param container
     * @param expression
     * @return
     */
    private static boolean checkComparison(XmlViewContainer container, String expression) {
        boolean bool = false;
        if (expression != null) {
            // 匹配判断符
            String operator = ExpressionUtils.findFirstOperator(expression);
            if (operator != null) {
                int pos = expression.indexOf(operator);
                String leftExpr = expression.substring(0, pos);
                String rightExpr = expression.substring(pos + operator.length());
                String value1 = ExpressionUtils.evaluateExpression(container, leftExpr, 0, "down");
                String value2 = ExpressionUtils.evaluateExpression(container, rightExpr, 0, "down");
                // When a side fails to evaluate, the result is true only if the other side is the
                // text "null", as written for a dvid without value; otherwise it stays false.
                if (value1 == null || value2 == null) {
                    if ("null".equals(value1) || "null".equals(value2)) {
                        bool = true;
                    }
                } else {
                    // Differing non-numeric sides are logged with the model id but still compared;
                    // an ExpressionException leaves the result false.
                    if (!CommonUtils.isDecimal(value1) || !CommonUtils.isDecimal(value2)) {
                        if (!value1.equals(value2)) {
                            Logger.d(TAG, "leftValue=" + value1 + "  rightValue=" + value2 + ", 类型不一致，比较出错，请检查设备配置文件："
                                    + container.getPageInfo().getModelId());
                        }
                    }
                    try {
                        bool = ExpressionUtils.compare(value1, operator, value2);
                    } catch (ExpressionException e) {
                        Logger.d(TAG, e.getMessage());
                    }
                }
            }
        }

        return bool;
    }

    /**
     * 计算Condition是否成立，没有条件时为true
     * @return
     */
    public static boolean evaluateCondition(XmlViewContainer container, Condition condition, Object... parameters) {
        if (condition == null) {
            return true;
        }

        String temp = condition.getCondition();
        // 用参数指定元素的数据替换条件中[]里的内容
        if (temp != null && parameters != null && parameters.length > 0) {
            if (temp.contains("[") && temp.contains("]")) {
                String id = (String) parameters[0];
                DataHolder holder = container.findElement(id);
                if (holder != null) {
                    temp = replaceJsonPlaceholders(holder.getData(), temp);
                }
            }
        }

        if (temp != null) {
            List<String> tokens = new ArrayList<String>();
            // 按逻辑运算符拆分子条件
            if (temp.contains(" and ") || temp.contains("")) {
                while (true) {
                    int pos1 = temp.indexOf(" and ");
                    int pos2 = temp.indexOf("");
                    if (pos1 == -1 && pos2 == -1) {
                        tokens.add(temp);
                        break;
                    }

                    if (pos1 == -1) {
                        pos1 = Integer.MAX_VALUE;
                    }
                    if (pos2 == -1) {
                        pos2 = Integer.MAX_VALUE;
                    }

                    if (pos1 < pos2) {
                        tokens.add(temp.substring(0, pos1));
                        tokens.add(" and ");
                        temp = temp.substring(pos1 + 5);
                    } else {
                        tokens.add(temp.substring(0, pos2));
                        tokens.add("");
                        temp = temp.substring(pos2 + 4);
                    }
                }

            } else {
                tokens.add(temp);
            }

            // Tokens combine left to right without precedence: A " and " B, then the other
            // connector and C, gives (A && B) || C, and every comparison is evaluated with no
            // short-circuit. Only the first comparison is trimmed here.
            boolean result = checkComparison(container, tokens.get(0).trim());
            for (int i = 1; i < tokens.size(); i += 2) {
                String logicOp = tokens.get(i);
                String side = tokens.get(i + 1);
                boolean sideres = checkComparison(container, side);
                if (logicOp.equals(" and ")) {
                    result = result && sideres;
                } else {
                    result = result || sideres;
                }
            }

            return result;
        } else {
            return true;
        }
    }

    public static String replaceJsonPlaceholders(JSONObject dataObj, String temp) {
        if (dataObj == null || temp == null) {
            return temp;
        }

        // 键中含逗号时按两层取值
        Pattern p = Pattern.compile("");
        // Each match loses its first and last characters to form a key, and "a,b" reads field b of
        // the nested object a. Absent keys become an empty string; a JSON error, such as a missing
        // b, leaves that placeholder unchanged.
        Matcher m = p.matcher(temp);
        while (m.find()) {
            try {
                String value = "";
                String item = m.group();
                String key = item.substring(1, item.length() - 1);
                if (key.contains(",")) {
                    String[] array = key.split(",");
                    if (dataObj.has(array[0])) {
                        JSONObject json = dataObj.getJSONObject(array[0]);
                        value = json.getString(array[1]);
                    }
                } else {
                    if (dataObj.has(key)) {
                        value = dataObj.getString(key);
                    }
                }
                temp = temp.replace(item, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    /**
     * 日期模板的替换
     */
    @SuppressLint("SimpleDateFormat")
	private static String formatDateTemplate(String option) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf;
        // realOption drops the first and last characters, e.g. "_yyyyMMdd_" becomes "yyyyMMdd" for
        // SimpleDateFormat on the current time. Week forms are built by hand with Sunday as first
        // day, and the first three pad the week to two digits, e.g. week 7 gives "07".
        String realOption = option.substring(1, option.length() - 1);
        if (realOption.contains("ww")
                || (realOption.startsWith("yyyy") && realOption.contains(""))) {
            calendar.setFirstDayOfWeek(Calendar.SUNDAY); // 以周日为第一天
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            calendar.setTime(new Date());
            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            // 12月份有可能是明年的第一周，特殊处理
            if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER && calendar.get(Calendar.WEEK_OF_YEAR) == 1) {
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
            }

            if (realOption.equals("ww")) {
                return week < 10 ? "0" + week : "" + week;
            } else if (realOption.equals("")) {
                return calendar.get(Calendar.YEAR)
                        + (week < 10 ? "0" + week : "" + week);
            } else if (realOption.startsWith("yyyy") && realOption.endsWith("ww")) {
                // The single character at index 4 is kept as separator, e.g. "yyyy-ww" gives the
                // year, "-", then the padded week.
                return calendar.get(Calendar.YEAR)
                        + realOption.substring(4, 5)
                        + (week < 10 ? "0" + week : "" + week);
            } else if (realOption.startsWith("yyyy") && realOption.contains("")) {
                return calendar.get(Calendar.YEAR)
                        + realOption.substring(4, 7)
                        + week
                        + realOption.substring(8);
            } else {
                // A week form matching none of these falls through to SimpleDateFormat.
                Logger.d(TAG, "");
            }
        }
        sdf = new SimpleDateFormat(realOption);
        return sdf.format(calendar.getTime());
    }
}
