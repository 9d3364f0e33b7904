/*
 * Each test starts the example application without a web server, adds Shop and Stock as user
 * beans, and checks the timers the starter records. Timers come from annotated methods, package
 * scanning, manual calls and the MeterUtils builders. Settings are passed as command-line
 * arguments, and every context is closed in try-with-resources, so registries and settings do not
 * carry over between tests. Success timers are named "<name>.suc" and exception timers
 * "<name>.ept". Each timer carries an "fn" tag for the method and an "mt" tag, which is "a" for
 * annotated calls, "s" for scanned ones and "m" for manual ones.
 */
package example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torrorex.actuator.micrometer.ManualMeterExceptionUtil;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.aspect.MeterAspect;
import com.torrorex.actuator.micrometer.config.MeterSuccessWay;
import com.torrorex.actuator.micrometer.exception.MeterException;
import com.torrorex.actuator.micrometer.sampler.PercentageSampler;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import sample.Shop;
import sample.Stock;

/**
 * 埋点：示例应用载入 starter，用户的 bean 在 sample 包
 */
class MeterTest {

    /**
     * Consul is always turned off first, then each property becomes an option. For example,
     * start("a=b") runs with "--spring.cloud.consul.enabled=false --a=b".
     */
    private static ConfigurableApplicationContext start(String... properties) {
        String[] args = Stream.concat(Stream.of("spring.cloud.consul.enabled=false"), Stream.of(properties)).map(p -> "--" + p).toArray(String[]::new);
        return new SpringApplicationBuilder(ExampleApplication.class, Shop.class, Stock.class).web(WebApplicationType.NONE).run(args);
    }

    /**
     * Adds one label per success timer found, shop before stock, so expected lists must keep that
     * order.
     */
    private static List<String> timers(MeterRegistry registry) {
        List<String> names = new ArrayList<>();
        registry.find("shop.order.suc").timers().forEach(t -> names.add("shop.order"));
        registry.find("stock.take.suc").timers().forEach(t -> names.add("stock.take"));
        return names;
    }

    @Test
    void annotatedMethodIsTimed() {
        // ext-tags=app,example is expected to add the tag app=example to every meter.
        try (ConfigurableApplicationContext app = start("yvan.meter.meter-success-way=All", "yvan.meter.ext-tags=app,example")) {
            MeterRegistry registry = app.getBean(MeterRegistry.class);
            Shop shop = app.getBean(Shop.class);

            shop.order("tom", false);
            // "#user" and "#p0" both resolve to the first argument "tom", while "#user.(" cannot
            // be evaluated and is kept as written.
            Timer suc = registry.get("shop.order.suc").tags("user", "tom", "first", "tom", "bad", "#user.(",
                    "fn", "sample.Shop.order", "mt", "a", "app", "example").timer();
            assertThat(suc.count()).isEqualTo(1);
            assertThat(suc.getId().getDescription()).isEqualTo("下单[s-desc]");

            // The exception is thrown in Stock.check and passes through Stock.take and Shop.order.
            // It is expected under its own name, with the cause tag, and with fn of Stock.take,
            // the innermost annotated method.
            assertThatThrownBy(() -> shop.order("tom", true)).isInstanceOf(MeterException.class);
            Timer ept = registry.get("stock.empty.ept").tags("cause", "empty", "fn", "sample.Stock.take", "mt", "a").timer();
            assertThat(ept.count()).isEqualTo(1);
            assertThat(ept.getId().getDescription()).isEqualTo("库存不足[e-desc]");

            // With overwrite and MeterSuccessWay.None, the success leaves no timer, and the
            // failure is recorded with an empty fn tag.
            shop.own(false);
            assertThatThrownBy(() -> shop.own(true)).isInstanceOf(IllegalStateException.class);
            assertThat(registry.find("shop.own.suc").timer()).isNull();
            assertThat(registry.get("shop.own.ept").tags("fn", "").timer().count()).isEqualTo(1);

            // enable = false on the annotation means no timer at all.
            shop.off();
            assertThat(registry.find("shop.off.suc").timer()).isNull();

            // A single-element tag list is dropped. Only the ext tag and mt remain, with no fn
            // tag, in this exact order.
            shop.odd();
            assertThat(registry.get("shop.odd.suc").timer().getId().getTags()).containsExactly(Tag.of("app", "example"), Tag.of("mt", "a"));
        }
    }

    @Test
    void switchedOffRecordsNothing() {
        // Turning annotation metering off removes the MeterAspect bean, and turning manual
        // metering off makes record() leave no timer.
        try (ConfigurableApplicationContext app = start("yvan.meter.meter-success-way=All",
                "yvan.meter.annotation-config.enable=false", "yvan.meter.manual-config.enable=false")) {
            app.getBean(Shop.class).order("tom", false);
            ManualMeterExceptionUtil.record(new MeterException("manual.fail", "手动"));

            assertThat(app.getBeanNamesForType(MeterAspect.class)).isEmpty();
            assertThat(app.getBean(MeterRegistry.class).find("shop.order.suc").timer()).isNull();
            assertThat(app.getBean(MeterRegistry.class).find("manual.fail.ept").timer()).isNull();
        }
    }

    @ParameterizedTest
    @EnumSource(MeterSuccessWay.class)
    void successWaysOverNestedCalls(MeterSuccessWay way) throws InterruptedException {
        try (ConfigurableApplicationContext app = start("yvan.meter.meter-success-way=" + way)) {
            // The call runs on its own thread and is joined, so the timers exist before they are
            // read.
            Thread call = new Thread(() -> app.getBean(Shop.class).order("tom", false));
            call.start();
            call.join();

            // The expected result for each way is: All gives both timers, Parent gives shop.order
            // only, LastChild gives stock.take only, and None gives neither.
            List<String> expected = new ArrayList<>();
            if (way == MeterSuccessWay.All || way == MeterSuccessWay.Parent) {
                expected.add("shop.order");
            }
            if (way == MeterSuccessWay.All || way == MeterSuccessWay.LastChild) {
                expected.add("stock.take");
            }
            assertThat(timers(app.getBean(MeterRegistry.class))).isEqualTo(expected);
        }
    }

    @Test
    void exceptionIsRecordedOnceByTheInnermostCallItPasses() {
        // No success way is set here, so only exception timers are checked.
        try (ConfigurableApplicationContext app = start()) {
            MeterRegistry registry = app.getBean(MeterRegistry.class);
            Shop shop = app.getBean(Shop.class);

            assertThatThrownBy(() -> shop.order("tom", true)).isInstanceOf(MeterException.class);
            // Exactly one stock.empty.ept timer exists, with count 1, so the outer shop.order call
            // did not record the same exception again.
            assertThat(registry.find("stock.empty.ept").timers()).hasSize(1);
            assertThat(registry.get("stock.empty.ept").timer().count()).isEqualTo(1);

            // refund's nested take succeeds and refund then throws its own exception, which is
            // recorded at shop.refund.
            assertThatThrownBy(() -> shop.refund("tom")).isInstanceOf(IllegalStateException.class);
            assertThat(registry.get("shop.refund.ept").timer().count()).isEqualTo(1);
        }
    }

    @Test
    void scannedPackagesAreTimed() {
        // Scanning lists "other" as well as "sample". Stock.check has no annotation and is metered
        // only because "sample" is scanned.
        try (ConfigurableApplicationContext app = start("yvan.meter.meter-success-way=All",
                "yvan.meter.package-config.enable=true", "yvan.meter.package-config.auto-scan-package=other,sample")) {
            MeterRegistry registry = app.getBean(MeterRegistry.class);
            Stock stock = app.getBean(Stock.class);

            stock.check(false);
            assertThatThrownBy(() -> stock.check(true)).isInstanceOf(MeterException.class);

            // A scanned method's success timer is named after its class ("sample.Stock"). The
            // exception timer takes the name carried by the exception and uses mt "s".
            assertThat(registry.get("sample.Stock.suc").tags("fn", "sample.Stock.check", "mt", "s").timer().count()).isEqualTo(1);
            Timer ept = registry.get("stock.empty.ept").tags("cause", "empty", "fn", "sample.Stock.check", "mt", "s").timer();
            assertThat(ept.count()).isEqualTo(1);
        }
    }

    @Test
    void manualRecording() {
        try (ConfigurableApplicationContext app = start("yvan.meter.timer.percentiles=0.5")) {
            MeterRegistry registry = app.getBean(MeterRegistry.class);

            // The first call passes no cost, so the timer gets the calling method as fn and shows
            // no percentile values even though percentiles=0.5 is set. The second call passes a 15
            // ms cost, which becomes the total time, gets a different fn, and does produce
            // percentile values.
            ManualMeterExceptionUtil.record(new MeterException("manual.zero", "手动", "k", "v"));
            ManualMeterExceptionUtil.record(15, new MeterException(1, "manual.cost", "手动"));

            Timer zero = registry.get("manual.zero.ept").tags("k", "v", "mt", "m", "fn", "example.MeterTest.manualRecording").timer();
            assertThat(zero.count()).isEqualTo(1);
            assertThat(zero.takeSnapshot().percentileValues()).isEmpty();
            Timer cost = registry.get("manual.cost.ept").tags("mt", "m").timer();
            assertThat(cost.getId().getTag("fn")).isNotEqualTo("example.MeterTest.manualRecording");
            assertThat(cost.totalTime(TimeUnit.MILLISECONDS)).isEqualTo(15);
            assertThat(cost.takeSnapshot().percentileValues()).isNotEmpty();
        }
    }

    @Test
    void meterUtilsBuildersRegisterOnTheApplicationRegistry() {
        try (ConfigurableApplicationContext app = start("yvan.meter.ext-tags=app,example")) {
            MeterRegistry registry = app.getBean(MeterRegistry.class);

            // The static builders are expected to register on the application's registry and
            // append the ext tag. The one exception is the gauge given a value function, b.plain,
            // which keeps only k=v.
            MeterUtils.counter("b.counter", "计数", "k", "v").increment();
            MeterUtils.gauge("b.plain", "无扩展", new AtomicInteger(3), AtomicInteger::get, "k", "v");
            MeterUtils.gauge("b.number", "数值", new AtomicInteger(4), "k", "v");
            MeterUtils.gauge("b.atomic", "原子", "k", "v").set(5);
            MeterUtils.timer("b.timer", "时钟", "k", "v");
            MeterUtils.zeroTimer("b.zero", "时钟", "k", "v");
            MeterUtils.longTaskTimer("b.long", "长任务", "k", "v");

            assertThat(registry.get("b.counter").tags("k", "v", "app", "example").counter().count()).isEqualTo(1);
            assertThat(registry.get("b.plain").gauge().getId().getTags()).containsExactly(Tag.of("k", "v"));
            assertThat(registry.get("b.number").tags("app", "example").gauge().value()).isEqualTo(4);
            assertThat(registry.get("b.atomic").tags("app", "example").gauge().value()).isEqualTo(5);
            registry.get("b.timer").tags("k", "v", "app", "example").timer();
            registry.get("b.zero").tags("k", "v", "app", "example").timer();
            registry.get("b.long").tags("k", "v", "app", "example").longTaskTimer();

            // An odd number of tag strings throws. In the second context, ext-tags "app" alone
            // makes even a well-formed call throw.
            assertThatThrownBy(() -> MeterUtils.counter("b.odd", "奇数", "k")).isInstanceOf(IllegalArgumentException.class);
        }
        try (ConfigurableApplicationContext app = start("yvan.meter.ext-tags=app")) {
            assertThatThrownBy(() -> MeterUtils.counter("b.odd", "奇数", "k", "v")).isInstanceOf(IllegalArgumentException.class);
        }
    }

    @Test
    void samplingRecordsItsShareOfCalls() {
        // sampler=0 drops both annotated and manual recordings.
        try (ConfigurableApplicationContext app = start("yvan.meter.meter-success-way=All", "yvan.meter.sampler=0")) {
            app.getBean(Shop.class).order("tom", false);
            ManualMeterExceptionUtil.record(new MeterException("manual.fail", "手动"));

            assertThat(timers(app.getBean(MeterRegistry.class))).isEmpty();
            assertThat(app.getBean(MeterRegistry.class).find("manual.fail.ept").timer()).isNull();
        }
        // Over 10000 draws at 0.5, about 5000 should be sampled; the test allows ±500.
        PercentageSampler half = new PercentageSampler(0.5);
        assertThat(IntStream.range(0, 10000).filter(i -> half.isSampled()).count()).isBetween(4500L, 5500L);
    }
}
