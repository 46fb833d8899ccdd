/*
 * Holds one alert's fields and renders them as mail text: subject(grouped) names server, kind,
 * level and actor, and body() puts each field on its own labelled line, ending in a newline.
 */
package dev.pelnonex.contentguard.mail;

import java.time.Instant;

/** One alert; alerts of one key travel in one mail. */
public record MailTemplate(
        String key,
        String serverName,
        String actor,
        String actorId,
        Instant time,
        String channel,
        String level,
        String original,
        String filtered,
        String kind,
        String reasoning,
        String action) {

    /**
     * A count of 3 appends " ×3"; a count of 1 or 0 appends nothing.
     */
    public String subject(int grouped) {
        return "[小慧内容卫士] " + serverName + " " + kind + " " + level + " " + actor
                + (grouped > 1 ? " ×" + grouped : "");
    }

    public String body() {
        return "服务器 " + serverName
                + "\n玩家 " + actor + " (" + actorId + ")"
                + "\n时间 " + time
                + "\n频道 " + channel
                + "\n等级 " + level
                + "\n类型 " + kind
                + "\n原文 " + original
                + "\n过滤 " + filtered
                + "\n理由 " + reasoning
                + "\n处理 " + action
                + "\n";
    }
}
