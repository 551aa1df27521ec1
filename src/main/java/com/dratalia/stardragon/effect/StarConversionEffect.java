/*
 * Converts dropped item entities into configured outputs by adding progress each time the effect
 * hits them. The first recipe whose input predicate accepts the stack is used, and the needed
 * total is rebuilt from the current stack size on each call. Progress lives on the item entity's
 * attachment and is sent to players within 16 blocks after every step and again after a
 * conversion. On completion the entity's stack is replaced and any overflow beyond the output's
 * stack limit is spawned as extra item entities.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.network.SyncStarConversionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.criterion.ItemPredicate;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * 星之龙技能效果：将物品实体转化为其他物品。
 * <p>
 * 进度存储在物品实体的 {@link ModAttachments#STAR_CONVERSION_DATA} 实体附件上。
 * <p>
 * 每次作用增加 {@code progress} 进度，进度达到 200 × 堆叠数量时完成转化。
 * <p>
 * 条件判断失败时静默跳过，不重置进度。
 */
public record StarConversionEffect(
        List<StarConversionEffect.ConversionEntry> conversions,
        LevelBasedValue progress,
        Optional<ItemPredicate> filter
) implements AbilityEntityEffect {

    /**
     * Recipes are tried in list order, so an earlier broad input shadows later ones.
     */
    public record ConversionEntry(ItemPredicate input, ConversionOutput output) {
        public static final Codec<ConversionEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ItemPredicate.CODEC.fieldOf("input").forGetter(ConversionEntry::input),
                ConversionOutput.CODEC.fieldOf("output").forGetter(ConversionEntry::output)
        ).apply(instance, ConversionEntry::new));
    }

    /**
     * count is limited to 1–99 by the codec and defaults to 1.
     */
    public record ConversionOutput(Holder<Item> item, int count) {
        public static final Codec<ConversionOutput> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Item.CODEC.fieldOf("id").forGetter(ConversionOutput::item),
                ExtraCodecs.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ConversionOutput::count)
        ).apply(instance, ConversionOutput::new));
    }

    /// 每个物品实体的转换进度数据，存储于实体附件。
    public static class ItemProgress {
        /**
         * Short keys sp and st are used for saving, both defaulting to zero.
         */
        public static final Codec<ItemProgress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.optionalFieldOf("sp", 0f).forGetter(d -> d.smeltingProgress),
                Codec.INT.optionalFieldOf("st", 0).forGetter(d -> d.smeltingTime)
        ).apply(instance, ItemProgress::new));

        /**
         * Accumulated progress; increments are level-based floats and need not be whole.
         */
        public float smeltingProgress;
        /**
         * Required total, overwritten on each apply with 200 times the current stack count, so a
         * stack that changes size gets a new threshold.
         */
        public int smeltingTime;

        public ItemProgress() {
            this(0f, 0);
        }

        public ItemProgress(float sp, int st) {
            this.smeltingProgress = sp;
            this.smeltingTime = st;
        }
    }

    public static final MapCodec<StarConversionEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ConversionEntry.CODEC.listOf().fieldOf("conversions").forGetter(StarConversionEffect::conversions),
            LevelBasedValue.CODEC.fieldOf("progress").forGetter(StarConversionEffect::progress),
            ItemPredicate.CODEC.optionalFieldOf("filter").forGetter(StarConversionEffect::filter)
    ).apply(instance, StarConversionEffect::new));

    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        if (!(target instanceof ItemEntity itemEntity)) return;

        ItemStack stack = itemEntity.getItem();

        // Only rejects when a filter is present and fails; with no filter everything passes.
        if (filter.map(p -> !p.test(stack)).orElse(false)) return;

        ConversionEntry match = null;
        for (ConversionEntry entry : conversions) {
            if (entry.input.test(stack)) { match = entry; break; }
        }
        if (match == null) return;

        int count = stack.getCount();
        if (count <= 0) return;

        int level = ability.level();
        float increment = this.progress.calculate(level);

        int requiredTime;
        try {
            // A stack of 64 needs 12800; overflow clamps to Integer.MAX_VALUE.
            requiredTime = Math.multiplyExact(200, count);
        } catch (ArithmeticException e) {
            requiredTime = Integer.MAX_VALUE;
        }

        // The attachment object's fields are changed directly; nothing is written back separately.
        ItemProgress data = itemEntity.getData(ModAttachments.STAR_CONVERSION_DATA.get());
        data.smeltingProgress += increment;
        data.smeltingTime = requiredTime;

        // Sent before the threshold check so nearby clients see progress on every hit, not only on
        // completion.
        PacketDistributor.sendToPlayersNear(dragon.level(), null,
                itemEntity.getX(), itemEntity.getY(), itemEntity.getZ(), 16.0,
                new SyncStarConversionPacket(itemEntity.getId(), data.smeltingProgress, data.smeltingTime));

        if (data.smeltingProgress < data.smeltingTime) return;

        // Leftover progress past the threshold is discarded.
        data.smeltingProgress = 0f;

        ItemStack outputStack = new ItemStack(match.output.item(), match.output.count());
        // The output scales with the input count. For example, an output count of 2 on a stack of
        // 10 gives 20.
        // Output above the item's stack limit is dropped as extra item entities at the same spot.
        int total = outputStack.getCount() * stack.getCount();
        int max = outputStack.getMaxStackSize();
        itemEntity.setItem(outputStack.copyWithCount(Math.min(total, max)));
        // With 150 total and a limit of 64, the entity keeps 64, then drops of 64 and 22 are
        // spawned.
        for (int left = total - max; left > 0; left -= max) {
            itemEntity.level().addFreshEntity(new ItemEntity(itemEntity.level(),
                    itemEntity.getX(), itemEntity.getY(), itemEntity.getZ(),
                    outputStack.copyWithCount(Math.min(left, max))));
        }

        // Clears client-side progress to 0 and 0 after conversion.
        PacketDistributor.sendToPlayersNear(dragon.level(), null,
                itemEntity.getX(), itemEntity.getY(), itemEntity.getZ(), 16.0,
                new SyncStarConversionPacket(itemEntity.getId(), 0f, 0));
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    /**
     * Summary shows the per-hit increment with one decimal and the recipe count, followed by one
     * line per recipe.
     */
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        float speed = this.progress.calculate(ability.level());
        int count = this.conversions.size();
        List<MutableComponent> result = new ArrayList<>();
        result.add(Component.translatable("ability.star_dragon.star_conversion.summary",
                Component.literal(String.format("%.1f", speed)).withStyle(ChatFormatting.AQUA),
                Component.literal(String.valueOf(count)).withStyle(ChatFormatting.GOLD)));
        for (ConversionEntry entry : this.conversions) {
            result.add(Component.translatable("ability.star_dragon.star_conversion.recipe_entry",
                    Component.literal(getInputDisplayName(entry)).withStyle(ChatFormatting.GRAY),
                    Component.literal(getOutputDisplayName(entry)).withStyle(ChatFormatting.GREEN)));
        }
        return result;
    }

    /**
     * Shows the first item of the predicate's item set, or ??? when the predicate names no items.
     */
    private static String getInputDisplayName(ConversionEntry entry) {
        return entry.input().items()
                .flatMap(holders -> holders.stream().findFirst())
                .map(item -> new ItemStack(item).getDisplayName().getString())
                .orElse("???");
    }

    private static String getOutputDisplayName(ConversionEntry entry) {
        return new ItemStack(entry.output().item()).getDisplayName().getString();
    }
}
