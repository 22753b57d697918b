/*
 * Supplies one fixed X.509 certificate as PEM text, which PinnedSocketFactory parses into the only
 * trust anchor of its TLS context. The static method returns the same constant on every call, so
 * there is no state and no call order to keep.
 */
package se.zalvivex.lsa.lscc.pinning;

/**
 * Simple Class for hardcoding the server certificate that is needed to validate the host.
 */
public class PinnedCertificate {

    /**
     * Returns the PEM encoded certificate.
     *
     * @return the certificate
     */
    public static String getPemCertificate() {
        // The value must stay one complete PEM block: the BEGIN and END marker lines with the
        // base64 body lines between them, each body line ending in a newline. The caller passes
        // these exact characters, encoded as UTF-8, to CertificateFactory for X.509 parsing. To
        // replace the certificate, paste a new PEM block here in full. A broken or truncated block
        // makes parsing fail, and the factory's constructor then throws IllegalStateException, so
        // no pinned socket can be created.
        return "-----BEGIN CERTIFICATE-----\n" +
                "MIIF/TCCA+WgAwIBAgIJALrrux+ZrTqzMA0GCSqGSIb3DQEBCwUAMIGUMQswCQYD\n" +
                "VQQGEwJTRTESMBAGA1UEBwwJTGlua29waW5nMR4wHAYDVQQKDBVQaXRjaCBUZWNo\n" +
                "bm9sb2dpZXMgQUIxIDAeBgNVBAsMF1Byb2R1Y3QgRGV2ZWxvcG1lbnQgUiZEMQ4w\n" +
                "DAYDVQQDDAVQaXRjaDEfMB0GCSqGSIb3DQEJARYQc3VwcG9ydEBwaXRjaC5zZTAe\n" +
                "Fw0xNTA5MTUwODU4NTJaFw0yNTA5MTIwODU4NTJaMIGUMQswCQYDVQQGEwJTRTES\n" +
                "MBAGA1UEBwwJTGlua29waW5nMR4wHAYDVQQKDBVQaXRjaCBUZWNobm9sb2dpZXMg\n" +
                "QUIxIDAeBgNVBAsMF1Byb2R1Y3QgRGV2ZWxvcG1lbnQgUiZEMQ4wDAYDVQQDDAVQ\n" +
                "aXRjaDEfMB0GCSqGSIb3DQEJARYQc3VwcG9ydEBwaXRjaC5zZTCCAiIwDQYJKoZI\n" +
                "hvcNAQEBBQADggIPADCCAgoCggIBALBkwjjrT4WYKyNLPGEHZYOmj4l6EjEjs5O7\n" +
                "HdooMA2yEt6KHIfEVSfwKj4LIKW/u5Yj+NjTFNE7DFp95sB8esgjWBXkFo6dRxOV\n" +
                "aJQoCmyNy5Sz1VoNDN3R1OY+P31Zlq/3qDhXXJnMtg8oLUvUqOqhkj6qxr2ZsopL\n" +
                "0v/A8DUxrh9io5soyZH4or1DW3vC9SE3LJQqdGxEZ/BFQUZPk+4Tq9u5mMGMtSUV\n" +
                "/GnGWxdWfkteek6nYAim0ON7tIRZ6OpZJ5h8bYQeakWXLwRY2cMf3KbNOpXthsOe\n" +
                "5Ut7Mo8PibHDkgcSbWv2wCTDiU6FYdZLv80DxmCA+x3jHbTSD1rk1UbPLRqwyjBL\n" +
                "o8O91OOnVPILXoCrHGCKmnE12eYkBkvPx7lP/SBQYatrnz8uXtrNG6KKx+XdEKwK\n" +
                "bQaUH2dJi1HKX0zj3A+Ql8MHEzGRq1edMzXbMK4PzEZr9ZIMo75ilbgaSahwR8h4\n" +
                "F2qkyg97Kv+w0EXrfGW7czwH2ZK5YHeCRfzoROXd9fjNMiOg8e71jxz2FSl2taYK\n" +
                "D4+zTc6U2sfhE/ANtZ1cSQk79l/Hr+sgNGAK0vgncvHg7o5HBabgwjShK94mDiLy\n" +
                "GJCRX5ySvE3a/WjYBiqowEZnZNqcUCge4p2cO8mBcaSuvjXklt/52B5N5/+ga/SM\n" +
                "qtgn8uBrAgMBAAGjUDBOMB0GA1UdDgQWBBRMjRA68phk5kYMwksrt2Bhz5cz1TAf\n" +
                "BgNVHSMEGDAWgBRMjRA68phk5kYMwksrt2Bhz5cz1TAMBgNVHRMEBTADAQH/MA0G\n" +
                "CSqGSIb3DQEBCwUAA4ICAQCCffpfz8M/K2apyzWX9HXMG+xQhYkBIsWGOEy3ZJrP\n" +
                "dN+qILK+4Qqo8owFqv7ulvKyvlaeF5Vltk21Olv/Ij+dzt1LS1hJek+PG1LDnK0e\n" +
                "qhqm0HDtb30wW1rEwwvSMa0PyofDh8UFiIjawoE9SBvEKAgYBi+YBxCARnCYNL2Q\n" +
                "KotXgDnvhDTY7tREcOvoASdKm/DWjCUl4egW/lWnn3oMfKIdCilhlZpH/vYODO8o\n" +
                "kYN2QoByzfHE5cL2sH2atvqGReDzqwgd+A/FiHImHdV31s7zWUZCPHl+l/pzvEs+\n" +
                "t9q9VkXLAp+oTRne4QtWrcT1tLcM+L7iLl64rniyXBoRub3J7iPBPPlllqx1FBxL\n" +
                "dQyCwSSNrlz7e7UTLrG7prNj8vIG4idBbLodGC4SlGwkfrVvG+i0QpHtXKgOKjQs\n" +
                "LBKSGInZspAEnv1pYkVXkraTCXzxJ90K9RixFVokr9O0xu4Wg0fb6fh860vpvZUA\n" +
                "mVqQp95sfaogQe/QEyLHBRf5wtBa7rUoZ72tRPNaeqOOqBCWpFJX5opd6FVCZOE5\n" +
                "KwCxssoMYvXwhJoEhn/MJFy56vWbr6i0n6uBj8goHGe7OcTW34kvaI864U/VBUZn\n" +
                "AUMklQ+5PDBa7U7p65OcZ0nseNn7iYniHpDYwM/vnLsH6pMQ3CiH15JbhnhJWc/f\n" +
                "AA==\n" +
                "-----END CERTIFICATE-----";
    }
}
