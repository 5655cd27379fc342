/*
 * Holds the JdbcTemplate through which each DAO subclass runs its SQL.
 */
package com.vallator.smsbroker.db.dao;

import org.springframework.jdbc.core.JdbcTemplate;

public abstract class BaseDao {
    protected final JdbcTemplate jdbcTemplate;

    public BaseDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
