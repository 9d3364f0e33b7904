/*
 * Evaluates a SpEL string against an AspectJ join point and returns the result as a key. The
 * method, its arguments and the target object are available to the expression. A blank expression
 * gives the method signature's text instead. Any parse or evaluation error, including a null
 * result, returns the expression string unchanged, so the advised call is never interrupted.
 */
package com.torrorex.actuator.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.StringUtils;

/**
 * 用于获取spel的工具
 * 开发者可以使用 spring spel 规则来填写key
 *
 */
public class SpelUtils {
    /**
     * Both helpers are created once per instance and reused for every call. Each expression is
     * parsed again on every call.
     */
    private SpelExpressionParser parser = new SpelExpressionParser();
    private DefaultParameterNameDiscoverer nameDiscoverer = new DefaultParameterNameDiscoverer();

    /**
     * 根据EL表达式生成key
     */
    public String generateKeyBySpEL(String spELString, JoinPoint joinPoint) {
        //解析获取方法资料
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();

        //如果没有配置key,则使用默认key
        if (!StringUtils.hasText(spELString)) {
            // A null, empty or whitespace-only key falls back to the signature's text, so every
            // call still gets some key.
            return methodSignature.toString();
        }

        //解析失败不会中断
        try {
            //1.解析Spel表达式
            Expression expression = parser.parseExpression(spELString);
            //2.构造上下文,解析上下文
            SpelExpressionRootObject rootObject = new SpelExpressionRootObject(
                    null, methodSignature.getMethod(), joinPoint.getArgs(), joinPoint.getTarget(), joinPoint.getTarget().getClass());
            // The context's root bundles the method, the raw arguments, the target and the
            // target's class. The first constructor argument is passed as null.
            StandardEvaluationContext context = new StandardEvaluationContext(rootObject);

            //从名称发现器上下文中获取所有参数名称
            String[] paramNames = nameDiscoverer.getParameterNames(methodSignature.getMethod());
            //从连接点args中获取所有参数值
            Object[] args = joinPoint.getArgs();
            //循环迭代所有参数,并设置到SpEl的上下文
            for (int i = 0; i < args.length; i++) {
                //设置变量，在表达式使用#变量名称 进行使用
                if (paramNames != null) {
                    // Parameter names can be null when the discoverer cannot find them, and then
                    // only the positional variables exist. For foo(String id) called with "a",
                    // both #id and #p0 evaluate to "a". Names are indexed by argument position, so
                    // the two arrays are taken to line up.
                    context.setVariable(paramNames[i], args[i]);
                }
                //设置p变量，在表达式中使用#p0 或者 参数名 表示第一个变量
                context.setVariable("p" + i, args[i]);
            }

            //3.解析
            return expression.getValue(context).toString();

        } catch (Exception ex) {
            //异常不会中断接口运行，直接返回EL表达式
            return spELString;
        }
    }
}
