package example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：类路径上有本 starter 的 Spring Boot 应用，starter 经 spring.factories 载入
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * Entry point for running the example by hand. Tests boot this class through SpringBootTest or
     * SpringApplicationBuilder.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
