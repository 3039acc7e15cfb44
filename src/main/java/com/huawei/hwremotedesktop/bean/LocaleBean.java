/*
 * Holds two lists of country records, each a Lombok @Data bean with generated accessors, equals
 * and toString: basic entries with a code, and supported-country entries with descriptive strings
 * and an index.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

import java.util.List;

/**
 * LocaleBean
 *
 */
@Data
public class LocaleBean {
    private List<CountryBean> countryList;

    private List<SupportCountryBean> supportCountryList;

    @Data
    public static class CountryBean {
        private String country;

        private String code;

        private String opta;
    }

    @Data
    public static class SupportCountryBean {
        private String country;

        private String dataController;

        private String address;

        private String organization;

        private String domain;

        private String language;

        /**
         * Primitive int, so it reads as 0 when never set.
         */
        private int index;
    }

}
