/*
 * Builds an RDS IAM authentication token once, at construction, and returns it paired with the
 * user name as a Credential. An explicit access key and secret from the options are used when both
 * are present; otherwise the SDK's default credentials provider applies. A set region option picks
 * the region; otherwise the default region provider chain resolves it. The token is computed
 * eagerly, so any SDK failure surfaces from the constructor, not from getToken.
 */
package net.lorletix.login.lib.mariadb.plugin.credential.aws;

import java.util.Properties;

import net.lorletix.login.lib.mariadb.HostAddress;
import net.lorletix.login.lib.mariadb.plugin.Credential;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import software.amazon.awssdk.services.rds.RdsUtilities;
import software.amazon.awssdk.services.rds.model.GenerateAuthenticationTokenRequest;

/**
 * AwsIam Authentication as explained in <a
 * href="https://aws.amazon.com/blogs/database/iam-role-based-authentication-to-amazon-aurora-from-serverless-applications/">aws
 * documentation</a>.<br>
 * No default user password: the plugin generates an RDS authentication token.
 */
public class AwsCredentialGenerator {

  /**
   * Fixed at construction; getToken never regenerates it, so repeated calls return the same token.
   */
  private final String authenticationToken;
  private final String userName;

  /**
   * Generate RDS authentication token.
   *
   * @param nonMappedOptions configuration properties
   * @param userName aws username
   * @param hostAddress host address
   */
  public AwsCredentialGenerator(
      Properties nonMappedOptions, String userName, HostAddress hostAddress) {
    this.userName = userName;
    String accessKeyId = nonMappedOptions.getProperty("accessKeyId");
    String secretKey = nonMappedOptions.getProperty("secretKey");
    String region = nonMappedOptions.getProperty("region");

    AwsCredentialsProvider credentialsProvider;
    // Static credentials need both values; if only one is set, the default provider is used
    // instead.
    if (accessKeyId != null && secretKey != null) {
      credentialsProvider =
          StaticCredentialsProvider.create(
              AwsBasicCredentials.create(accessKeyId, secretKey));
    } else {
      credentialsProvider = DefaultCredentialsProvider.builder().build();
    }

    RdsUtilities utilities =
        RdsUtilities.builder()
            .credentialsProvider(credentialsProvider)
            .region(
                region != null ? Region.of(region) : new DefaultAwsRegionProviderChain().getRegion())
            .build();
    // The same credentials provider is also set on the request, and host and port are read from
    // hostAddress, so a null hostAddress throws here.
    this.authenticationToken =
        utilities.generateAuthenticationToken(
            (GenerateAuthenticationTokenRequest.Builder builder) ->
                builder
                    .username(userName)
                    .hostname(hostAddress.host)
                    .port(hostAddress.port)
                    .credentialsProvider(credentialsProvider));
  }

  /**
   * Get Authentication token.
   *
   * @return Credential instance
   */
  public Credential getToken() {
    return new Credential(userName, authenticationToken);
  }
}
