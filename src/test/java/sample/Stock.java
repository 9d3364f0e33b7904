/*
 * take is annotated and calls check. check has no annotation and is metered only when package
 * scanning covers it; when empty is true it throws the library's exception named stock.empty with
 * a cause tag.
 */
package sample;

import com.torrorex.actuator.micrometer.annotation.MeterException;

/**
 * 用户的埋点 bean：库存
 */
public class Stock {

    @MeterException(name = "stock.take", description = "取库存")
    public String take(String user, boolean empty) {
        check(empty);
        return user;
    }

    /**
     * 无注解，由包扫描埋点
     */
    public void check(boolean empty) {
        if (empty) {
            throw new com.torrorex.actuator.micrometer.exception.MeterException("stock.empty", "库存不足", "cause", "empty");
        }
    }
}
