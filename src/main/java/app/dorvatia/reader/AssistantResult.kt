package app.dorvatia.reader

import java.util.concurrent.CancellationException

/** Local RAG: answer a question grounded in the saved Recipe Box recipes. */
internal suspend fun MainActivity.assistantResult(
    q: String
): String = try {
    // The model is loaded on first use, then kept and reused.
    if (llm == null) llm = LocalLlm(this, modelFile().absolutePath)
    llmGenerate(buildAssistantPrompt(q, loadRecipes()))
} catch (ce: CancellationException) {
    throw ce
} catch (e: Exception) {
    "ERROR: ${e.message}"
}
