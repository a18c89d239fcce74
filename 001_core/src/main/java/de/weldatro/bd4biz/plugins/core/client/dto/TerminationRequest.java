/*
 * Body of the platform termination call: the status the plugin ends with, 0 for a planned exit,
 * -1 for an unplanned stop or one of the exit codes.
 */
package de.weldatro.bd4biz.plugins.core.client.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TerminationRequest {

    private int status;

}
