package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public class SimpleFunctionParserService implements FunctionParserService
{
  @Override
  public FunctionCallParser callParser(final FunctionContext context)
  {
    // A new parser per request; the context is handed on unchanged.
    final StringFunctionCallParser callParser = StringFunctionCallParser
        .create(context);
    return callParser;
  }
}
