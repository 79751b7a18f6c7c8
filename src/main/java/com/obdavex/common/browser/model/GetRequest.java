/*
 * Request carrying just the page URL for getPage and getCookie.
 */
package com.obdavex.common.browser.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetRequest {
    private String url;
}
