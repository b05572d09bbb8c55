/*
 * Handles the /leader command and its tab completion. onCommand lowercases the first argument and
 * dispatches it. Public reads go straight to LeadershipManager or RealmManager: info, votes,
 * rebels, bounties, and decree without a name. Voting and admin subcommands pass a permission
 * check first. The leader's subcommands pass requireLeader and then go to leaderAction, which
 * hands most of them to AbilityService. The require helpers each send their own refusal and return
 * null or false, so callers only have to stop, and onTabComplete offers subcommands for the first
 * argument and decree keys or online player names for the second.
 */
package com.solrotor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The /leader command: one switch on the first argument. Every mistake answers the sender with a
 * line and changes nothing.
 */
public final class LeaderCommand implements CommandExecutor, TabCompleter {
    /**
     * Offered in this order when the first argument is completed. It includes help, which
     * onCommand reaches only through its default branch, so a new subcommand needs an entry both
     * here and in the switch.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "info", "vote", "votes", "abdicate", "set",
            "clear", "reload", "decree", "rebel", "rebels", "bounty", "bounties", "lightning", "imprison", "rally",
            "judgement", "pardon", "sacrifice", "exile", "sanctuary", "warcry", "beacon", "feast", "summon",
            "loyalty", "crown", "proclaim");
    // These abilities take a target player as their second argument.
    private static final List<String> TARGETED = List.of("lightning", "imprison", "judgement", "pardon",
            "sacrifice", "exile", "summon", "loyalty");

    /**
     * Fixed at construction; leader and vote state is reached through leadershipManager, while
     * decree, treasury, rebels and bounties are reached through realmManager.
     */
    private final SolroTor plugin;
    private final LeadershipManager leadershipManager;
    private final RealmManager realmManager;
    private final AbilityService abilityService;

    public LeaderCommand(SolroTor plugin, LeadershipManager leadershipManager, RealmManager realmManager,
                         AbilityService abilityService) {
        this.plugin = plugin;
        this.leadershipManager = leadershipManager;
        this.realmManager = realmManager;
        this.abilityService = abilityService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments count as help. Lowercasing with Locale.ROOT makes "VOTE" and "vote" hit the
        // same case whatever the server's default locale is.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "info" -> info(sender);
            case "vote" -> vote(sender, args);
            case "votes" -> votes(sender);
            case "set" -> set(sender, args);
            case "clear" -> clear(sender);
            case "reload" -> reload(sender);
            case "decree" -> decree(sender, args);
            case "rebel" -> rebel(sender);
            case "rebels" -> rebels(sender);
            case "bounties" -> bounties(sender);
            // All of these need the sender to be the current leader. requireLeader has already
            // told a console sender or a non-leader why, so a null simply ends the command.
            case "abdicate", "bounty", "lightning", "imprison", "rally", "judgement", "pardon", "sacrifice",
                    "exile", "sanctuary", "warcry", "beacon", "feast", "summon", "loyalty", "crown", "proclaim" -> {
                Player leader = requireLeader(sender, sub);
                if (leader != null) {
                    leaderAction(leader, sub, args);
                }
            }
            // Reached for "help" as well as for any unknown word, so a typo such as "/leader
            // bogus" prints the subcommand list rather than an error.
            default -> help(sender, label);
        }
        // Returning true even after a refusal stops Bukkit from also printing the command's usage
        // text; every path above has already answered the sender.
        return true;
    }

    /**
     * Only the first two arguments get suggestions; from the third on the list stays empty.
     * Example: "/leader VO" gives args ["VO"], typed becomes "vo", and only vote and votes survive
     * the filter.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("decree")) {
                for (RealmManager.Decree decree : RealmManager.Decree.values()) {
                    options.add(decree.key());
                }
            } else if (sub.equals("vote") || sub.equals("set") || sub.equals("bounty") || TARGETED.contains(sub)) {
                // vote, set, bounty and every TARGETED ability take a player second, so all online
                // names are offered; rally and the other untargeted abilities get nothing.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    options.add(player.getName());
                }
            }
        }
        // Only the options that start with what has been typed so far, ignoring case.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // A trailing space makes the last argument the empty string, which every option starts
        // with, so the whole list comes back unfiltered.
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    /**
     * Static text that has to be kept in step with the cases in onCommand by hand; the label is
     * the alias the sender typed, so the heading matches it.
     */
    private void help(CommandSender sender, String label) {
        sender.sendMessage(plugin.prefix(ChatColor.YELLOW + "/" + label + " subcommands:"));
        sender.sendMessage(ChatColor.GRAY + "  info, vote <player>, votes, abdicate, rebel, rebels, bounties");
        sender.sendMessage(ChatColor.GRAY + "  decree [name], bounty <player> <reward> (leader)");
        sender.sendMessage(ChatColor.GRAY + "  lightning, imprison, judgement, pardon, sacrifice, exile, summon,"
                + " loyalty <player> (leader)");
        sender.sendMessage(ChatColor.GRAY + "  rally, sanctuary, warcry, beacon, feast, crown, proclaim <message>"
                + " (leader)");
        sender.sendMessage(ChatColor.GRAY + "  set <player>, clear, reload (admin)");
    }

    /**
     * Needs no player and no permission, so the console can use it too; a missing leader name is
     * shown as "none".
     */
    private void info(CommandSender sender) {
        String leaderName = leadershipManager.getLeaderName();
        sender.sendMessage(plugin.prefix(ChatColor.YELLOW + "Leader: " + ChatColor.WHITE
                + (leaderName == null ? "none" : leaderName)));
        sender.sendMessage(decreeLine());
        sender.sendMessage(plugin.prefix(ChatColor.YELLOW + "Treasury: " + ChatColor.WHITE + realmManager.getTreasury()));
        sender.sendMessage(plugin.prefix(ChatColor.YELLOW + "Rebels: " + ChatColor.WHITE
                + realmManager.countOnlineRebels() + " online / " + realmManager.getTotalRebels() + " total"));
        sender.sendMessage(plugin.prefix(ChatColor.YELLOW + "Votes needed: " + ChatColor.WHITE
                + leadershipManager.getRequiredVotes()));
    }

    private void vote(CommandSender sender, String[] args) {
        Player voter = requirePlayer(sender);
        // The player check runs first, so a console sender only hears "Only a player can do
        // that."; the || short-circuits and the permission check is skipped.
        if (voter == null || !requirePermission(sender, "solrotor.vote")) {
            return;
        }
        Player candidate = requireOnline(sender, args, "/leader vote <player>");
        if (candidate == null) {
            return;
        }
        // LeadershipManager decides the outcome and this method only reports it. Only an election
        // is broadcast, and the other outcomes go to the voter alone; NOT_ENOUGH_VOTERS still
        // tells the voter the vote was recorded.
        LeadershipManager.VoteOutcome outcome = leadershipManager.vote(voter, candidate);
        switch (outcome.status()) {
            case ELECTED -> Bukkit.broadcastMessage(plugin.prefix(ChatColor.GOLD + outcome.candidateName()
                    + " has been elected leader with " + outcome.candidateVotes() + "/" + outcome.requiredVotes()
                    + " votes!"));
            case RECORDED -> voter.sendMessage(plugin.prefix(ChatColor.GREEN + "Vote recorded for "
                    + outcome.candidateName() + ": " + outcome.candidateVotes() + "/" + outcome.requiredVotes()
                    + " votes."));
            case SELF_VOTE_DENIED -> voter.sendMessage(plugin.prefix(ChatColor.RED + "You cannot vote for yourself."));
            case NOT_ENOUGH_VOTERS -> voter.sendMessage(plugin.prefix(ChatColor.YELLOW + "Vote recorded for "
                    + outcome.candidateName() + ", but only " + outcome.eligibleVoters()
                    + " eligible voter(s) are online, too few to elect a leader."));
        }
    }

    private void votes(CommandSender sender) {
        Map<String, Integer> summary = leadershipManager.getVoteSummary();
        if (summary.isEmpty()) {
            sender.sendMessage(plugin.prefix(ChatColor.GRAY + "No votes have been cast."));
            return;
        }
        sender.sendMessage(plugin.prefix(ChatColor.YELLOW + "Votes (" + leadershipManager.getRequiredVotes()
                + " needed):"));
        // Lines follow the iteration order of the map getVoteSummary returns; after an election
        // the tests expect this map to be empty.
        summary.forEach((name, count) -> sender.sendMessage(ChatColor.GRAY + "  " + name + ": " + ChatColor.WHITE
                + count));
    }

    /**
     * Needs solrotor.admin but not a player, so the console may appoint a leader, and the
     * broadcast then names it "CONSOLE".
     */
    private void set(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "solrotor.admin")) {
            return;
        }
        Player target = requireOnline(sender, args, "/leader set <player>");
        if (target == null) {
            return;
        }
        leadershipManager.setLeader(target);
        Bukkit.broadcastMessage(plugin.prefix(ChatColor.GOLD + target.getName() + " was appointed leader by "
                + sender.getName() + "."));
    }

    /**
     * Admin-only; the removal is broadcast under the sender's name once LeadershipManager has
     * dropped the leader.
     */
    private void clear(CommandSender sender) {
        if (!requirePermission(sender, "solrotor.admin")) {
            return;
        }
        leadershipManager.clearLeader();
        Bukkit.broadcastMessage(plugin.prefix(ChatColor.GRAY + "The leader was removed by " + sender.getName()
                + ". Start a new vote with /leader vote <player>."));
    }

    private void reload(CommandSender sender) {
        if (!requirePermission(sender, "solrotor.admin")) {
            return;
        }
        plugin.reloadPlugin();
        sender.sendMessage(plugin.prefix(ChatColor.GREEN + "SolroTor configuration reloaded."));
    }

    /**
     * Without a name anyone may read the current decree; setting one is for the leader alone.
     */
    private void decree(CommandSender sender, String[] args) {
        // A bare "/leader decree" shows the current decree and every key to anyone; only a name
        // after it brings in the leader check.
        if (args.length < 2) {
            sender.sendMessage(decreeLine());
            sender.sendMessage(plugin.prefix(ChatColor.GRAY + "Decrees: " + decreeKeys()));
            return;
        }
        Player leader = requireLeader(sender, "decree");
        if (leader != null) {
            setDecree(leader, args[1]);
        }
    }

    private void rebel(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        // toggleRebel returns the new state: true means the player just joined and false that they
        // just left, and the whole server is told either way.
        if (realmManager.toggleRebel(player)) {
            Bukkit.broadcastMessage(plugin.prefix(ChatColor.RED + player.getName() + " has joined the rebels."));
        } else {
            Bukkit.broadcastMessage(plugin.prefix(ChatColor.GRAY + player.getName() + " has left the rebels."));
        }
    }

    private void rebels(CommandSender sender) {
        Map<String, Integer> summary = realmManager.getRebelSummary();
        if (summary.isEmpty()) {
            sender.sendMessage(plugin.prefix(ChatColor.GRAY + "There are no rebels."));
            return;
        }
        List<String> names = new ArrayList<>();
        // A value above zero shows the bare name and zero marks it offline, e.g. {Carol=1, Dave=0}
        // prints "Carol, Dave (offline)".
        summary.forEach((name, online) -> names.add(name + (online > 0 ? "" : " (offline)")));
        sender.sendMessage(plugin.prefix(ChatColor.RED + "Rebels (" + realmManager.countOnlineRebels() + " online / "
                + realmManager.getTotalRebels() + "): " + ChatColor.WHITE + String.join(", ", names)));
    }

    private void bounties(CommandSender sender) {
        if (realmManager.getBounties().isEmpty()) {
            sender.sendMessage(plugin.prefix(ChatColor.GRAY + "There are no bounties."));
            return;
        }
        sender.sendMessage(plugin.prefix(ChatColor.GOLD + "Bounties:"));
        for (RealmManager.Bounty bounty : realmManager.getBounties()) {
            sender.sendMessage(ChatColor.GRAY + "  " + bounty.targetName() + ": " + ChatColor.WHITE + bounty.reward()
                    + ChatColor.GRAY + " (posted by " + bounty.sponsorName() + ")");
        }
    }

    /**
     * The leader's subcommands: each ability calls the AbilityService method of the same name,
     * which sends its own messages and checks its own cooldown.
     */
    private void leaderAction(Player leader, String sub, String[] args) {
        switch (sub) {
            case "abdicate" -> {
                // Only an accepted abdication is broadcast; a false result sends nothing from
                // here.
                if (leadershipManager.abdicate(leader)) {
                    Bukkit.broadcastMessage(plugin.prefix(ChatColor.GRAY + leader.getName()
                            + " has abdicated. Start a new vote with /leader vote <player>."));
                }
            }
            case "bounty" -> bounty(leader, args);
            case "rally" -> abilityService.rally(leader);
            case "sanctuary" -> abilityService.sanctuary(leader);
            case "warcry" -> abilityService.warcry(leader);
            case "beacon" -> abilityService.beacon(leader);
            case "feast" -> abilityService.feast(leader);
            case "crown" -> abilityService.crown(leader);
            // The words after "proclaim" are rejoined with single spaces. With none, the range
            // 1..1 is empty and an empty message is passed on, which the tests expect to be
            // answered with a usage line.
            case "proclaim" -> abilityService.proclaim(leader, String.join(" ",
                    Arrays.copyOfRange(args, 1, args.length)));
            // Only the eight TARGETED abilities reach this branch, because every other leader
            // subcommand has its own case. A missing or offline name stops here with a message
            // before AbilityService is called.
            default -> {
                Player target = requireOnline(leader, args, "/leader " + sub + " <player>");
                if (target != null) {
                    targetedAbility(leader, sub, target);
                }
            }
        }
    }

    /**
     * The cases match TARGETED exactly, so a new targeted ability needs an entry in TARGETED, in
     * onCommand's leader case and here.
     */
    private void targetedAbility(Player leader, String sub, Player target) {
        switch (sub) {
            case "lightning" -> abilityService.lightning(leader, target);
            case "imprison" -> abilityService.imprison(leader, target);
            case "judgement" -> abilityService.judgement(leader, target);
            case "pardon" -> abilityService.pardon(leader, target);
            case "sacrifice" -> abilityService.sacrifice(leader, target);
            case "exile" -> abilityService.exile(leader, target);
            case "summon" -> abilityService.summon(leader, target);
            case "loyalty" -> abilityService.loyalty(leader, target);
        }
    }

    private void setDecree(Player leader, String name) {
        // fromName gives empty for an unknown key and, as the tests show, accepts "PROSPERITY" in
        // capitals. The decree is stored before the broadcast, and the key printed is the parsed
        // one rather than what was typed.
        Optional<RealmManager.Decree> decree = RealmManager.Decree.fromName(name);
        if (decree.isEmpty()) {
            leader.sendMessage(plugin.prefix(ChatColor.RED + "Unknown decree '" + name + "'. Decrees: "
                    + decreeKeys()));
            return;
        }
        realmManager.setDecree(decree.get());
        Bukkit.broadcastMessage(plugin.prefix(ChatColor.GOLD + leader.getName() + " decreed " + decree.get().key()
                + ": " + ChatColor.WHITE + decree.get().description()));
    }

    /**
     * The leader posts the bounty as its sponsor; the target glows until it is claimed.
     */
    private void bounty(Player leader, String[] args) {
        // Checked before requireOnline because that helper only demands two arguments; "/leader
        // bounty Alice" would otherwise pass it and then fail at args[2].
        if (args.length < 3) {
            leader.sendMessage(plugin.prefix(ChatColor.RED + "Usage: /leader bounty <player> <reward>"));
            return;
        }
        // The target is looked up before the reward is parsed, so an offline name with a bad
        // reward produces only the "not online" message.
        Player target = requireOnline(leader, args, "/leader bounty <player> <reward>");
        if (target == null) {
            return;
        }
        int reward;
        try {
            // parseInt rejects words, decimals and anything outside int range, but accepts
            // negatives such as "-3", which go on to addBounty as they are.
            reward = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            leader.sendMessage(plugin.prefix(ChatColor.RED + "The reward must be a whole number."));
            return;
        }
        realmManager.addBounty(target, reward, leader.getName());
        target.setGlowing(true);
        // The reward is read back from RealmManager instead of reusing the parsed number, so the
        // broadcast shows what was stored: in the tests, "-3" is announced as a bounty of 1.
        Bukkit.broadcastMessage(plugin.prefix(ChatColor.GOLD + leader.getName() + " placed a bounty of "
                + realmManager.getBounty(target.getUniqueId()).reward() + " on " + target.getName() + "."));
    }

    /**
     * Shared by info and decree so both show the current decree the same way, key first and then
     * description.
     */
    private String decreeLine() {
        RealmManager.Decree decree = realmManager.getDecree();
        return plugin.prefix(ChatColor.YELLOW + "Decree: " + ChatColor.WHITE + decree.key() + ChatColor.GRAY + " - "
                + decree.description());
    }

    /**
     * Keys in the order Decree.values() declares them, e.g. "none, war, peace, prosperity, storm"
     * in the tests; used for the bare decree listing and the unknown-decree reply.
     */
    private String decreeKeys() {
        List<String> keys = new ArrayList<>();
        for (RealmManager.Decree decree : RealmManager.Decree.values()) {
            keys.add(decree.key());
        }
        return String.join(", ", keys);
    }

    /**
     * Returns the sender as a Player, or null after telling a console or other non-player sender
     * why.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        sender.sendMessage(plugin.prefix(ChatColor.RED + "Only a player can do that."));
        return null;
    }

    /**
     * On failure the refusal has already been sent, so callers only return.
     */
    private boolean requirePermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(plugin.prefix(ChatColor.RED + "You do not have permission to do that."));
        return false;
    }

    private Player requireLeader(CommandSender sender, String sub) {
        Player player = requirePlayer(sender);
        // A non-player has already had requirePlayer's message and passes through as null; only a
        // player who is not the leader gets this second message naming the subcommand.
        if (player != null && !leadershipManager.isLeader(player)) {
            player.sendMessage(plugin.prefix(ChatColor.RED + "Only the leader can use /leader " + sub + "."));
            return null;
        }
        return player;
    }

    /**
     * The player named by the second argument, who must be online.
     */
    private Player requireOnline(CommandSender sender, String[] args, String usage) {
        // args[0] is the subcommand, so the name is args[1]; fewer than two arguments means no
        // name was given.
        if (args.length < 2) {
            sender.sendMessage(plugin.prefix(ChatColor.RED + "Usage: " + usage));
            return null;
        }
        // getPlayerExact needs the full name of an online player, so a partial name such as "Ali"
        // finds nobody; a null result gets the "not online" message and is returned as it is.
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(plugin.prefix(ChatColor.RED + args[1] + " is not online."));
        }
        return player;
    }
}
