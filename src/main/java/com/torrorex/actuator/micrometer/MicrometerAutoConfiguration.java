/*
 * Wires the Micrometer helpers. The constructor hands MeterConfig to MeterUtils and
 * ManualMeterExceptionUtil and builds the sampler. A MeterBinder bean passes the application's
 * registry to MeterUtils. A MeterAspect is registered unless yvan.meter.annotation-config.enable
 * is false, and a package-scanning exception advisor only when yvan.meter.package-config.enable is
 * true. The class is applied after the Consul configuration.
 */
package com.torrorex.actuator.micrometer;

import com.torrorex.actuator.consul.ConsulDiscoveryAutoConfiguration;
import com.torrorex.actuator.micrometer.aspect.MeterAspect;
import com.torrorex.actuator.micrometer.aspect.MeterExceptionAdvice;
import com.torrorex.actuator.micrometer.config.MeterConfig;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.binder.MeterBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.AspectJExpressionPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自动配置单元
 *
 */
@Configuration
@AutoConfigureAfter(ConsulDiscoveryAutoConfiguration.class)
@EnableConfigurationProperties({MeterConfig.class})
public class MicrometerAutoConfiguration {
    private final static Logger log = LoggerFactory.getLogger(MicrometerAutoConfiguration.class);

    @Bean
    @ConditionalOnMissingBean
    public Clock micrometerClock() {
        // The system clock is used unless another Clock bean exists.
        return Clock.SYSTEM;
    }

    /**
     * 将应用的MeterRegistry交给MeterUtils
     */
    @Bean
    public MeterBinder meterUtilsRegistryBinder() {
        // Spring Boot calls bindTo(registry) on each MeterBinder bean, and this method reference
        // stores that registry in MeterUtils.
        return MeterUtils::setMeterRegistry;
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "yvan.meter.annotation-config", name = "enable", havingValue = "true",matchIfMissing = true)
    public MeterAspect meterAspect() {
        return new MeterAspect();
    }

    @Bean
    @ConditionalOnProperty(prefix = "yvan.meter.package-config", name = "enable", havingValue = "true", matchIfMissing = false)
    public AspectJExpressionPointcutAdvisor configurableMeterExceptionAdvice() {
            //1.使用自定义异常advice，并取得注入的execution字符串
            String base=MeterUtils.getMeterConfig().getPackageConfig().getAutoScanPackage();

            // The package comes from MeterUtils' config, which the constructor has already set
            // before any bean method of this class runs.
            MeterExceptionAdvice advice = new MeterExceptionAdvice(base);
            //2.创建Advisor
            AspectJExpressionPointcutAdvisor advisor = new AspectJExpressionPointcutAdvisor();
            // The pointcut expression comes from the advice built around the configured package.
            advisor.setExpression(advice.getBaseMeterExceptionExecution());
            advisor.setAdvice(advice);
            //3.返回
            return advisor;
    }

    // MeterConfig may be absent and then arrives as null; MeterUtils substitutes a default config
    // in that case.
    public MicrometerAutoConfiguration(@Autowired(required = false) MeterConfig meterConfig) {
        //配置工具
        MeterUtils.setMeterConfig(meterConfig);
        MeterUtils.createSampler(meterConfig);
        ManualMeterExceptionUtil.setMeterConfig(meterConfig);
    }


}
