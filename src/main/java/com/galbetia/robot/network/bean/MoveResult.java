/*
 * Carries a physical id, a user id and a move type as strings, all set together by the constructor
 * and changeable later through setters. There is no no-argument constructor, so code creating it
 * with new must pass all three values.
 */
package com.galbetia.robot.network.bean;

public class MoveResult{
    public String physicalId;
    public String userId;
    public String moveType;

    public MoveResult(String physicalId, String userId, String moveType) {
        this.physicalId = physicalId;
        this.userId = userId;
        this.moveType = moveType;
    }

    public String getPhysicalId() {
        return physicalId;
    }

    public void setPhysicalId(String physicalId) {
        this.physicalId = physicalId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMoveType() {
        return moveType;
    }

    public void setMoveType(String moveType) {
        this.moveType = moveType;
    }
}
