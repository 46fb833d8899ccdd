package dev.pelnonex.contentguard.filter;

/** Severity controls which term wins on overlapping matches; it is unrelated to the category. */
public enum Severity { LOW, MEDIUM, HIGH, CRITICAL }
