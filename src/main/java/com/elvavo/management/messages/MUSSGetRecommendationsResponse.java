/*
 * Reply to a recommendations query, holding the list of recommended users, and identified for
 * Jackson by the type name GetRecommendationsResponse.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.UserRecommendation;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import java.util.List;

/**
 * Users recommended to the requester.
 */
@JsonTypeName("GetRecommendationsResponse")
public class MUSSGetRecommendationsResponse extends MUMSResponse {

    /**
     * Fixed class version for Java serialization; changing it stops older serialized replies from
     * being read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The setter keeps the caller's list reference rather than a copy, and the field stays null
     * when never set.
     */
    private List<UserRecommendation> recommendations;

    public List<UserRecommendation> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(List<UserRecommendation> recommendations) {
        this.recommendations = recommendations;
    }

    @Override
    public String toString() {
        // Prints only requestId of the inherited fields, then the list.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("recommendations", recommendations)
                .toString();
    }
}
