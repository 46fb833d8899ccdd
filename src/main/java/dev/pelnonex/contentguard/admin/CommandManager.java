/*
 * Handles /icg. Each call lower-cases the first argument, rejects names outside the fixed list and
 * checks permission, then dispatches against one configuration snapshot taken before the switch.
 * Slow work such as reloads, edits, log queries, AI and mail tests and exports returns futures
 * that pass through respond, which sends the resulting lines on the scheduler context that suits
 * the sender. Configuration changes and export requests are written to the repository as audit
 * records. Tab completion reuses the same permission check, so suggested subcommands are only
 * those the sender may run.
 */
package dev.pelnonex.contentguard.admin;

import dev.pelnonex.contentguard.config.ConfigurationManager;
import dev.pelnonex.contentguard.core.CompatibilityManager;
import dev.pelnonex.contentguard.database.AuditRecord;
import dev.pelnonex.contentguard.database.DatabaseManager;
import dev.pelnonex.contentguard.database.RecordRepository;
import dev.pelnonex.contentguard.filter.WordFilter;
import dev.pelnonex.contentguard.filter.WordRule;
import dev.pelnonex.contentguard.moderation.ModerationManager;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public final class CommandManager implements TabExecutor {

    /**
     * This order is also the order shown by help and by tab completion.
     */
    private static final List<String> COMMANDS = List.of("help", "reload", "status", "info", "words", "add", "remove", "test", "logs",
            "ai", "email", "player", "export", "stats");
    private final CompatibilityManager compatibility;

    private final ConfigurationManager configuration;

    private final DatabaseManager database;

    private final RecordRepository repository;

    private final ModerationManager moderation;

    public CommandManager(final CompatibilityManager compatibility, final ConfigurationManager configuration,
            final DatabaseManager database, final RecordRepository repository, final ModerationManager moderation) {
        this.compatibility = compatibility;
        this.configuration = configuration;
        this.database = database;
        this.repository = repository;
        this.moderation = moderation;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // A call with no arguments behaves like /icg help.
        final String action = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        if (!COMMANDS.contains(action)) {
            sender.sendMessage("未知子命令。使用 /icg help 查看可用命令。");
            return true;
        }
        if (!permitted(sender, action)) {
            sender.sendMessage("你没有权限执行此操作。");
            return true;
        }
        // The snapshot is taken once, so every branch of this call sees the same configuration
        // even if a reload completes in the meantime.
        final ConfigurationManager.Snapshot snapshot = configuration.current();
        switch (action) {
            case "help" -> sender.sendMessage("/icg "
                    + String.join(" | ", COMMANDS.stream().filter(name -> permitted(sender, name)).toList()));
            case "info" -> sender.sendMessage(compatibility.info().summary());
            case "status" ->
                    sender.sendMessage(snapshot.ai().status() + " · SMTP " + snapshot.mail().status() + " · " + database.status());
            // The reload callback receives the fresh snapshot and pushes its retention days to the
            // database, which otherwise keeps the value it was given at startup.
            case "reload" -> changed(sender, action,
                    configuration.reload(fresh -> database.retention(fresh.retentionDays())));
            case "words" -> showWords(sender, args);
            case "add", "remove" -> {
                if (args.length < 2) {
                    sender.sendMessage("用法 /icg " + action + " <词语>");
                    break;
                }
                // Everything after the subcommand is joined with single spaces, so an entry can
                // span several words; true selects add and false selects remove.
                changed(sender, action, configuration.edit(tail(args, 1), action.equals("add")));
            }
            case "test" -> {
                if (args.length < 2) {
                    sender.sendMessage("用法 /icg test <内容>");
                    break;
                }
                // Only the local word filter runs here, and nothing is audited. A rejected result
                // means the input exceeded the filter's limit, and that limit is reported instead
                // of hits.
                final WordFilter.Result local = snapshot.words().filter(tail(args, 1));
                sender.sendMessage(local.rejected() ? "输入超过审核上限 " + local.limit()
                        : "命中 " + local.hits().size() + " 处，结果 " + local.filtered());
            }
            case "logs" -> {
                // Without an id, the latest records are requested with a null player argument.
                if (args.length == 1) {
                    respond(sender, repository.latest(null));
                    break;
                }
                final long id;
                try {
                    // A non-numeric id prints usage instead of querying; any parsable long,
                    // including zero or a negative number, is passed through unchanged.
                    id = Long.parseLong(args[1]);
                } catch (final NumberFormatException invalid) {
                    sender.sendMessage("用法 /icg logs [记录编号]");
                    break;
                }
                respond(sender, repository.details(id));
            }
            case "ai" -> {
                if (args.length == 1 || args[1].equalsIgnoreCase("status")) {
                    sender.sendMessage(snapshot.ai().status());
                    break;
                }
                if (args[1].equalsIgnoreCase("test")) {
                    // With no text after "test", a fixed greeting is sent as the sample.
                    final String text = args.length < 3 ? "大家好。" : tail(args, 2);
                    final CompletableFuture<List<String>> result = snapshot.ai().review("ADMIN_TEST", text)
                            .thenApply(outcome -> List.of(outcome.review() == null ? "AI 测试 " + outcome.failure()
                                    : "AI 测试 safe=" + outcome.review().safe() + " category=" + outcome.review().category()
                                    + " suggestion=" + outcome.review().suggestion()));
                    respond(sender, result);
                    break;
                }
                sender.sendMessage("用法 /icg ai status | test [内容]");
            }
            case "email" -> {
                if (args.length != 2 || !args[1].equalsIgnoreCase("test")) {
                    sender.sendMessage("用法 /icg email test");
                    break;
                }
                // The name is read before the future starts, so the mail record uses the
                // requesting sender even if the callback runs later.
                final String actor = sender.getName();
                final CompletableFuture<List<String>> result = snapshot.mail().test(snapshot.serverName())
                        .thenApply(receipt -> {
                            // The receipt is recorded through the moderation manager before the
                            // summary line is built.
                            moderation.recordMail(actor, receipt);
                            return List.of("SMTP 测试 " + receipt.status() + " attempts=" + receipt.attempts());
                        });
                respond(sender, result);
            }
            case "player" -> {
                if (args.length == 2) {
                    respond(sender, repository.latest(args[1]));
                    break;
                }
                sender.sendMessage("用法 /icg player <玩家>");
            }
            case "export" -> {
                // The request is audited before the export starts, so the record exists even if
                // the export fails.
                audit(sender, action, "REQUEST");
                respond(sender, repository.export().thenApply(path -> List.of("已导出 logs/" + path.getFileName())));
            }
            case "stats" -> respond(sender, repository.statistics());
            // This branch is reachable only if COMMANDS gains a name that has no case above.
            default -> throw new IllegalStateException("Unknown active command");
        }
        return true;
    }

    /**
     * Shows one page of twelve rules, with page numbers starting at 1.
     */
    private void showWords(final CommandSender sender, final String[] args) {
        final int page;
        try {
            page = args.length == 1 ? 1 : Integer.parseInt(args[1]);
        } catch (final NumberFormatException invalid) {
            sender.sendMessage("用法 /icg words [页码]");
            return;
        }
        final List<WordRule> words = configuration.current().words().rules();
        // This is ceiling division with a floor of one page: 25 rules give (25+11)/12 = 3 pages,
        // and an empty list still has page 1, so the command prints a zero count instead of a
        // range error.
        final int pages = Math.max(1, (words.size() + 11) / 12);
        if (page < 1 || page > pages) {
            sender.sendMessage("页码范围 1–" + pages);
            return;
        }
        sender.sendMessage("词库共 " + words.size() + " 条，第 " + page + "/" + pages + " 页");
        // For 25 rules, page 3 starts at index 24 and ends at min(25, 36) = 25, so it shows one
        // rule.
        final int start = (page - 1) * 12;
        for (final WordRule word : words.subList(start, Math.min(words.size(), start + 12))) {
            sender.sendMessage(word.word() + " " + word.mode() + " " + word.category() + " " + word.severity());
        }
    }

    /**
     * Wraps a configuration change so that every outcome is audited as SUCCESS or FAILED before
     * the single result string becomes the reply. The actor's name, and the UUID or "-" for
     * non-players, are read before the future completes.
     */
    private void changed(final CommandSender sender, final String action, final CompletableFuture<String> operation) {
        final String actor = sender.getName();
        final String id = sender instanceof Player player ? player.getUniqueId().toString() : "-";
        // whenComplete passes the original failure through, so respond still reports the error
        // after the audit has been written.
        respond(sender, operation.whenComplete((result, failure) -> audit(actor, id, action, failure == null ? "SUCCESS" : "FAILED")).thenApply(List::of));
    }

    private void audit(final CommandSender sender, final String action, final String result) {
        audit(sender.getName(), sender instanceof Player player ? player.getUniqueId().toString() : "-", action, result);
    }

    /**
     * Apart from the timestamp, actor id, actor name, action and result, every field of an admin
     * entry is a fixed value.
     */
    private void audit(final String actor, final String id, final String action, final String result) {
        repository.insert(new AuditRecord(Instant.now(), id, actor, "ADMIN", "ADMIN", "LOW", action, "", "", "", result, List.of()));
    }

    /**
     * Delivers an operation's outcome through the scheduler: in the player's entity context for
     * players and in the global context for anyone else. A CompletionException is unwrapped so the
     * message shows the underlying cause, and an empty list prints a "no records" line.
     */
    private void respond(final CommandSender sender, final CompletableFuture<List<String>> operation) {
        operation.whenComplete((messages, error) -> {
            final Runnable print = () -> {
                if (error != null) {
                    final Throwable reason = error instanceof CompletionException ? error.getCause() : error;
                    sender.sendMessage("操作失败 " + reason.getMessage());
                    return;
                }
                if (messages.isEmpty()) {
                    sender.sendMessage("暂无记录。");
                    return;
                }
                messages.forEach(sender::sendMessage);
            };
            try {
                if (sender instanceof Player player) {
                    compatibility.scheduler().entity(player, print, () -> {
                    });
                } else {
                    compatibility.scheduler().global(print);
                }
            } catch (final RejectedExecutionException | IllegalStateException ignored) {
                // 调度器已停止时放弃输出。
            }
        });
    }

    /**
     * Admins may run everything and anyone may run help. Otherwise test needs TEST, while logs,
     * player and stats need LOGS. Every other subcommand is limited to admins.
     */
    private boolean permitted(final CommandSender sender, final String action) {
        if (sender.hasPermission(PermissionManager.ADMIN) || action.equals("help")) {
            return true;
        }
        return switch (action) {
            case "test" -> sender.hasPermission(PermissionManager.TEST);
            case "logs", "player", "stats" -> sender.hasPermission(PermissionManager.LOGS);
            default -> false;
        };
    }

    /**
     * Joins the arguments from start onward with single spaces; for example, tail(["test", "a",
     * "b"], 1) gives "a b".
     */
    private static String tail(final String[] args, final int start) {
        return String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String label,
            final String[] args) {
        final List<String> choices;
        // For the first argument, only subcommands the sender may run are offered.
        if (args.length == 1) {
            choices = COMMANDS.stream().filter(name -> permitted(sender, name)).toList();
        } else if (args.length == 2 && permitted(sender, args[0].toLowerCase(Locale.ROOT))) {
            choices = switch (args[0].toLowerCase(Locale.ROOT)) {
                case "ai" -> List.of("status", "test");
                case "email" -> List.of("test");
                default -> List.of();
            };
        } else {
            choices = List.of();
        }
        // The lower-cased last argument is used as a prefix; with no arguments the prefix is empty
        // and every choice matches.
        final String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return choices.stream().filter(value -> value.startsWith(prefix)).toList();
    }
}
