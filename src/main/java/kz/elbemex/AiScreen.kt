/*
 * Shows a chat about the user's readings and a form to store an API key. Each entry in
 * AiChat.messages becomes a bubble, with the user's questions on the right and replies on the
 * left, and a typing line appears while AiChat.busy is set. The question field hands its text, the
 * readings and the profile's name and diagnosis to AiChat.send, then clears itself. A separate
 * masked field passes its value to AiChat.saveKey and is cleared afterwards.
 */
package kz.elbemex

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Чат с ИИ по замерам: вопросы пользователя справа, ответы слева. */
@Composable
fun AiScreen(ctx: Context, readings: List<Reading>, profile: Profile) {
    // The draft lives only in remember, so it is lost when this screen leaves composition, for
    // example on a tab switch.
    var text by remember { mutableStateOf("") }
    Text("ИИ-СКАН", color = White, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
    Spacer(Modifier.height(16.dp))
    // Every message is drawn at once in list order, so the order of AiChat.messages is the order
    // on screen.
    AiChat.messages.forEach { m ->
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp),
            contentAlignment = if (m.fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
            // The bubble takes 85% of the row, and the Box alignment pushes it to one side.
            Text(m.text, color = White, fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth(0.85f).clip(RoundedCornerShape(18.dp))
                    .background(if (m.fromUser) Blue.copy(alpha = 0.35f) else PanelC).padding(12.dp))
        }
    }
    if (AiChat.busy) Text("ИИ печатает…", color = Muted, fontSize = 13.sp)
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = text, onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("Вопрос") }, shape = RoundedCornerShape(16.dp),
        colors = inputColors(),
    )
    Spacer(Modifier.height(10.dp))
    GradientButton("ОТПРАВИТЬ", Modifier.fillMaxWidth(), pulse = false,
        enabled = !AiChat.busy && text.isNotBlank()) {
        AiChat.send(ctx, text, readings, profile.name, profile.diagnosis)
        // The field is cleared only after send has already received the current text.
        text = ""
    }
    // Ключ API: с ним ответы идут от онлайн-ИИ, без него — от офлайн-бота.
    Spacer(Modifier.height(18.dp))
    // The field always starts empty, and a saved key is never read back into it.
    var key by remember { mutableStateOf("") }
    OutlinedTextField(
        value = key, onValueChange = { key = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("Ключ API") }, shape = RoundedCornerShape(16.dp),
        colors = inputColors(), singleLine = true, visualTransformation = PasswordVisualTransformation(),
    )
    Spacer(Modifier.height(10.dp))
    // The key is cleared once saved so it does not stay on screen, and an empty field is passed to
    // saveKey as it is.
    GhostButton("СОХРАНИТЬ КЛЮЧ", Modifier.fillMaxWidth()) { AiChat.saveKey(ctx, key); key = "" }
}
