// Stand-in for Amazon GameCircle (game service): the answer to a score submission.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class SubmitScoreResponse extends RequestResponse {
    SubmitScoreResponse(ErrorCode error) {
        super(error);
    }
}
