/*
 * Declares the Spring beans the broker needs: a Hikari data source configured from properties
 * under the sms-broker-datasource prefix, a two-thread scheduler, and the Sms class used as the
 * concrete message type.
 */
package com.vallator.smsbroker.manager;

import com.vallator.smsbroker.model.Sms;
import com.vallator.smsbroker.utils.CustomThreadFactory;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

@SpringBootConfiguration
public class SBSpringConfiguration {
    @Bean
    @ConfigurationProperties(prefix = "sms-broker-datasource")
    public HikariConfig smsBrokerHikariConfig() {
        // Left empty here; Spring fills it from the sms-broker-datasource properties before
        // dataSource receives it.
        return new HikariConfig();
    }

    @Bean
    public HikariDataSource dataSource(HikariConfig smsBrokerHikariConfig) {
        return new HikariDataSource(smsBrokerHikariConfig);
    }

    @Bean
    public ScheduledThreadPoolExecutor scheduledTasksPool() {
        // Two core threads that SBEventManager receives as its scheduledTasksPool for refresh
        // runs.
        return new ScheduledThreadPoolExecutor(2, new CustomThreadFactory("RefreshPool", "Refresh"));
    }

    @Bean
    public Class<Sms> smsTypeParameterClass() {
        // Satisfies the Class<S> constructor parameters of CampaignsBucket and CampaignManager,
        // fixing S to Sms.
        return Sms.class;
    }
}
