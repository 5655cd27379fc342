/*
 * Starts the Spring Boot application, scanning every component under the com.vallator package
 * tree.
 */
package com.vallator.smsbroker;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.vallator")
public class CoreMain {

    public static void main(String[] args) throws Exception {

        SpringApplication.run(CoreMain.class, args);
    }
}
