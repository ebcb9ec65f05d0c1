package com.ea.spymouse_na;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * Content for the tests: zip archives, assets added to the app before its activity is built, and
 * what lands in the data folder.
 */
public class TestContent {

  /** The time of every entry, on an even second as zip keeps it. */
  public static final long TIME = 1600000000000L;

  public static byte[] zip(String... namesAndTexts) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        ZipEntry entry = new ZipEntry(namesAndTexts[i]);
        entry.setTime(TIME);
        zip.putNextEntry(entry);
        zip.write(namesAndTexts[i + 1].getBytes(UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  public static void addAsset(String name, byte[] content) throws IOException {
    File file = File.createTempFile("assets", ".zip");
    file.deleteOnExit();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry("assets/" + name));
      zip.write(content);
    }
    RuntimeEnvironment.getApplication().getAssets().addAssetPath(file.getPath());
  }

  /** The "done" flag, which holds the hashCode of the version that the folder holds. */
  public static void writeFlag(File folder, int version) throws IOException {
    folder.mkdirs();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "done")))) {
      out.writeInt(version);
    }
  }

  public static int readFlag(File folder) throws IOException {
    try (DataInputStream in = new DataInputStream(new FileInputStream(new File(folder, "done")))) {
      return in.readInt();
    }
  }

  public static String read(File folder, String name) throws IOException {
    return new String(Files.readAllBytes(new File(folder, name).toPath()), UTF_8);
  }
}
