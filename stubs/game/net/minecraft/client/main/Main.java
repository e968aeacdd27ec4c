/*
 * Stand-in for the Minecraft 1.8.9 client, which cannot be had here. It does not play: it prints
 * the JVM options and arguments it was started with, also to logs/latest.log of its working
 * folder as the game does, stays up a few seconds as a running game would, and exits.
 */
package net.minecraft.client.main;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Main {

    public static void main(String[] args) throws IOException, InterruptedException {
        List<String> lines = new ArrayList<>();
        lines.add("Minecraft (stand-in) started");
        lines.add("JVM options: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        lines.add("Classpath: " + System.getProperty("java.class.path"));
        lines.add("Arguments: " + String.join(" ", args));
        lines.forEach(System.out::println);

        Files.createDirectories(Path.of("logs"));
        Files.write(Path.of("logs", "latest.log"), lines);

        Thread.sleep(3000);
        System.out.println("Minecraft (stand-in) stopped");
    }
}
