/*
 * Holds SSH connection settings (host, port, user, and a password, a private key file, or both),
 * each with a getter and setter. Every constructor without a port argument sets it to 22. Two
 * constructors also touch shared static state: the key-file constructor increments counter while
 * SftpPacketBase.flag is true, and the three-argument password constructor flips that flag
 * whenever counter is nonzero. The order in which instances are created therefore changes both
 * static values.
 */
package com.elrorio.inet.sshutil;

import com.elrorio.inet.protocol.types.SftpPacketBase;

import java.io.File;

public class SshParameters {
   private String hostname;
   private String username;
   private String password;
   private int port;
   private File privateKey;
   // Incremented while SftpPacketBase.flag is set.
   public static int counter;

   public SshParameters(String hostname, String username, File privateKey) {
      this(hostname, 22, username, privateKey);
   }

   public SshParameters(String hostname, int port, String username, File privateKey) {
      // The static is copied into a local, incremented, and written back only when the flag is
      // set; otherwise counter keeps its value.
      int counter = SshParameters.counter;
      this.port = port;
      this.hostname = hostname;
      this.username = username;
      this.privateKey = privateKey;
      if (SftpPacketBase.flag) {
         counter++;
         SshParameters.counter = counter;
      }
   }

   public SshParameters(String hostname, String username, String password) {
      int counter = SshParameters.counter;
      this.port = 22;
      this.hostname = hostname;
      this.username = username;
      this.password = password;
      // A zero counter leaves the flag alone. The port-taking and key-taking password constructors
      // chain here, so they can flip it too.
      if (counter != 0) {
         SftpPacketBase.flag = !SftpPacketBase.flag;
      }
   }

   public SshParameters(String hostname, int port, String username, String password) {
      this(hostname, username, password);
      // The port is overwritten after delegation because the chained constructor always sets 22.
      this.port = port;
   }

   public SshParameters(String hostname, String username, String password, File privateKey) {
      this(hostname, 22, username, password);
      // The key is set after the chain so both credentials are kept, and the port stays 22.
      this.privateKey = privateKey;
   }

   public String getSshHostname() {
      return this.hostname;
   }

   public String getSshPassword() {
      return this.password;
   }

   public int getSshPort() {
      return this.port;
   }

   public String getSshUsername() {
      return this.username;
   }

   public File getPrivateKey() {
      return this.privateKey;
   }

   public void setSshHostname(String hostname) {
      this.hostname = hostname;
   }

   public void setSshPassword(String password) {
      this.password = password;
   }

   public void setSshPort(int port) {
      this.port = port;
   }

   public void setSshUsername(String username) {
      this.username = username;
   }

   public void setPrivateKey(File privateKey) {
      this.privateKey = privateKey;
   }
}
