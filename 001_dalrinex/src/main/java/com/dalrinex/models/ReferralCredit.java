/*
 * Holds the texts, eligibility, credit amount, share text, leaderboard flag and URLs of a referral
 * credit, plus a code and message.
 */
package com.dalrinex.models;

/**
 * Referral credits response model
 */
public class ReferralCredit
    {
        /**
         * IsEligible is a String rather than a boolean.
         */
        private String DetailText, HeaderText, IsEligible, SummaryText, Code, Message;
        private int Credit;
        private String ShareText;
        /**
         * Explicitly false, the same as Java's default, so the leaderboard flag is off unless
         * something sets it.
         */
        private boolean IsLeaderBoard = false;
        private String LeaderBoardUrl, OfferUrl;

        /**
         * Only Code, Message and OfferUrl have setters; every other field keeps its default (null,
         * 0 for Credit, false for IsLeaderBoard) unless filled by other means.
         */
        public ReferralCredit() {

        }

        public String getDetailText() {
            return DetailText;
        }

        public String getHeaderText() {
            return HeaderText;
        }

        public String getIsEligible() {
            return IsEligible;
        }

        public String getSummaryText() {
            return SummaryText;
        }

        public String getCode() {
            return Code;
        }

        public void setCode(String code) {
            this.Code = code;
        }

        public String getMessage() {
            return Message;
        }

        public void setMessage(String message) {
            this.Message = message;
        }

        public int getCredit() {
            return Credit;
        }

        public String getShareText() {
            return ShareText;
        }

        public boolean isLeaderBoard() {
            return IsLeaderBoard;
        }

    public String getLeaderBoardUrl() {
        return LeaderBoardUrl;
    }

    public String getOfferUrl() {
        return OfferUrl;
    }

    public void setOfferUrl(String offerUrl) {
        OfferUrl = offerUrl;
    }
}
