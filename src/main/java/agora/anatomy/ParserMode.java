package agora.anatomy;

/**
 * The parser mode a user picks for one language: ON parses with the AST grammar (or the plain
 * reader where no grammar exists), OFF leaves the language unparsed.
 */
public enum ParserMode {
    ON,
    OFF
}
