/*
 * Test bean whose annotated methods exercise the meter annotation's options. order calls
 * Stock.take, giving a nested call, and takes tags from argument expressions. refund fails after a
 * successful nested call. own overwrites and records no success. off is disabled, and odd has an
 * odd-length tag list.
 */
package sample;

import com.torrorex.actuator.micrometer.annotation.MeterException;
import com.torrorex.actuator.micrometer.config.MeterSuccessWay;

/**
 * 用户的埋点 bean：下单时取库存
 */
public class Shop {
    private final Stock stock;

    public Shop(Stock stock) {
        this.stock = stock;
    }

    @MeterException(name = "shop.order", description = "下单", tags = {"user", "#user", "first", "#p0", "bad", "#user.("})
    public String order(String user, boolean empty) {
        return stock.take(user, empty);
    }

    @MeterException(name = "shop.refund", description = "退款")
    public void refund(String user) {
        stock.take(user, false);
        throw new IllegalStateException("refund closed");
    }

    @MeterException(name = "shop.own", description = "自定", overwrite = true, meterSuccessWay = MeterSuccessWay.None)
    public void own(boolean fail) {
        if (fail) {
            throw new IllegalStateException("own failed");
        }
    }

    @MeterException(name = "shop.off", description = "关闭", enable = false)
    public void off() {
    }

    @MeterException(name = "shop.odd", description = "奇数标签", tags = {"user"})
    public void odd() {
    }
}
