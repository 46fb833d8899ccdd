package dev.pelnonex.contentguard.database;

import dev.pelnonex.contentguard.filter.WordFilter;

import java.time.Instant;
import java.util.List;

/** Immutable audit payload. */
public record AuditRecord(
    Instant time,
    String actorId,
    String actor,
    String channel,
    String kind,
    String level,
    String category,
    String original,
    String filtered,
    String reasoning,
    String action,
    List<WordFilter.Hit> hits) {}
