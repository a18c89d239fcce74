/*
 * Body of the platform login call: the tenant and credentials taken from the platform
 * configuration, set through chained setters.
 */
package de.weldatro.bd4biz.plugins.core.client.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LoginRequest {

    private String tenant;

    private String username;

    private String password;

}
